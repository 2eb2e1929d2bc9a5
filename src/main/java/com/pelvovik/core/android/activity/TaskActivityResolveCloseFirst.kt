/*
 * Stateless singleton callback that closes whatever generic dialog it is handed.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

object TaskActivityResolveCloseFirst : (DialogGeneric) -> Unit {
    override fun invoke(dialog: DialogGeneric) {
        dialog.close()
    }
}
