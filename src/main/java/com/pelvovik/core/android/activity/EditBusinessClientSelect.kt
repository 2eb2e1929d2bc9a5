/*
 * Applies a business client picked from a list to the patrol definition being edited. It takes the
 * first chosen client, keeps the current site only if that site's client has the same id, and
 * stores the updated copy through setUpdatedPatrolDef, which needs at least one chosen item.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.BusinessClient

internal class EditBusinessClientSelect(
    private val choices: PickItemActivity.WithChoices<BusinessClient>,
    private val activity: PatrolDefinitionEditActivity
) : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        val newClient = choices.chosen.first()

        with(activity) {
            // The site is kept only while it belongs to the chosen client
            val matchingSite = if (patrolDef.site?.businessClient?.id == newClient.id)
                patrolDef.site else null
            setUpdatedPatrolDef(
                patrolDef.copy(businessClient = newClient, site = matchingSite)
            )
        }

    }
}
