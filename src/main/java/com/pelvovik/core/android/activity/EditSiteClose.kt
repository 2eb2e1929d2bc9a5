/*
 * Closes the dialog it receives when invoked as a callback.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

internal object EditSiteClose : (DialogGeneric) -> Unit {
    override fun invoke(it: DialogGeneric) = it.close()

}
