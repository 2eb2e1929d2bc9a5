/*
 * Closes whatever dialog it is handed, for use as a dialog callback.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

private object BindEditActionsClose : (DialogGeneric) -> Unit {
    override fun invoke(it: DialogGeneric) = it.close()
}
