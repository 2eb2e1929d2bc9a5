/*
 * Removes the current site, then stores a copy of the patrol definition whose userPatrolAdHoc flag
 * equals the isChecked value given at construction.
 */
package com.pelvovik.core.android.activity

internal class BindEditActionsEditMobilePatrol(
    private val activity: PatrolDefinitionEditActivity,
    private val isChecked: Boolean
) : () -> Unit {
    override fun invoke() {

        with(activity) {
            reallyDeleteSite()
            setUpdatedPatrolDef(
                patrolDef.copy(userPatrolAdHoc = isChecked)
            )
        }
    }
}
