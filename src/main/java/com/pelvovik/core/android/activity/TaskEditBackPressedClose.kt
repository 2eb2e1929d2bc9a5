/*
 * Dialog callback that only closes the given dialog and does nothing else.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

object TaskEditBackPressedClose : Function1<DialogGeneric, Unit> {
    override fun invoke(it: DialogGeneric) {
        it.close()
    }
}
