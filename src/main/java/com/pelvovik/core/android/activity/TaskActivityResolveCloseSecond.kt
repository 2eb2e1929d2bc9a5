/*
 * Stateless singleton callback that closes the generic dialog passed to it, just as the first
 * close callback does.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

object TaskActivityResolveCloseSecond : (DialogGeneric) -> Unit {
    override fun invoke(dialog: DialogGeneric) {
        dialog.close()
    }
}
