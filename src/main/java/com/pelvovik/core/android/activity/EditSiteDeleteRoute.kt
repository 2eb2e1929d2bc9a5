/*
 * Dialog callback that runs the supplied site edit, deletes the route, then closes the dialog, in
 * that order.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.dialogs.DialogGeneric

internal class EditSiteDeleteRoute(
    private val editSite: () -> Unit,
    private val activity: PatrolDefinitionEditActivity
) : (DialogGeneric) -> Unit {
    override fun invoke(it: DialogGeneric) {
        editSite()
        activity.deleteRoute()
        it.close()
    }
}
