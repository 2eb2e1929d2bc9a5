/*
 * Defines the contract for an activity that tracks progress reported by its fragments. Both
 * companion helpers reach it through the fragment's activity and skip the call when that activity
 * is null or of another type.
 */
package com.pelvovik.core.android.helper

import androidx.fragment.app.Fragment

interface ProgressParent {

    fun childConfirmsProgress(fragment: Fragment)

    fun childEnablingProgress(fragment: Fragment, enabled: Boolean)

    companion object {

        // forwards to the fragment's activity if it is a ProgressParent
        fun enableProgress(fragment: Fragment, how: Boolean) {
            (fragment.activity as? ProgressParent)?.childEnablingProgress(fragment, how)
        }

        fun confirmProgress(fragment: Fragment) {
            (fragment.activity as? ProgressParent)?.childConfirmsProgress(fragment)
        }
    }

}
