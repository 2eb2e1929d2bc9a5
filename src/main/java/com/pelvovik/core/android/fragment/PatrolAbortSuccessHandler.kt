/*
 * When a patrol abort succeeds, confirms it in a snack bar and then asks the patrol manager to
 * reload patrols.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol

internal class PatrolAbortSuccessHandler(
    private val fragment: HomeFragment
) : (Patrol) -> Unit {
    override fun invoke(it: Patrol) {
        fragment.showSnackBar(fragment.getString(R.string.label_patrol_aborted))
        fragment.patrolManager.refreshPatrols()
    }
}
