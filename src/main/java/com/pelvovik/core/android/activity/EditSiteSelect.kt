/*
 * Applies the first chosen site to the patrol definition being edited: patrolManager.setSite
 * builds the new definition from the current one, and setUpdatedPatrolDef stores it.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

internal class EditSiteSelect(
    private val choices: PickItemActivity.WithChoices<Site>,
    private val activity: PatrolDefinitionEditActivity
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            setUpdatedPatrolDef(
                patrolManager.setSite(patrolDef, choices.chosen.first())
            )
        }
    }
}
