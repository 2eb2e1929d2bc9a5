/*
 * Stores the first chosen time zone in the patrol definition being edited, saving its name field,
 * not its English text, as the timezone value.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal class EditTimeZoneSelect(
    private val choices: PickItemActivity.WithChoices<StaticData.TimeZone>,
    private val activity: PatrolDefinitionEditActivity
) : (PickItemActivity) -> Unit {
    override fun invoke(it: PickItemActivity) {
        val newTz = choices.chosen.first()
        with(activity) {
            setUpdatedPatrolDef(patrolDef.copy(timezone = newTz.name))
        }
    }
}
