/*
 * Handler that closes whichever generic dialog it is passed.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

object CloseEditDialog : (DialogGeneric) -> Unit {

    override fun invoke(it: DialogGeneric){ it.close() }
}
