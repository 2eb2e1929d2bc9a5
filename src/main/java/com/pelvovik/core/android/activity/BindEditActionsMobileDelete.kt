/*
 * Dialog callback that runs the supplied mobile-patrol edit, deletes the route, then closes the
 * dialog, in that order.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

internal class BindEditActionsMobileDelete(
    private val editMobilePatrol: () -> Unit,
    private val activity: PatrolDefinitionEditActivity
) : (DialogGeneric) -> Unit {

    override fun invoke(it: DialogGeneric) {
        editMobilePatrol()
        activity.deleteRoute()
        it.close()
    }
}
