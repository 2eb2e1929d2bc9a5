/*
 * The contract for hosts that show a count on a fragment's badge.
 */
package com.pelvovik.core.android.helper

import androidx.fragment.app.Fragment

/**
 * A host that can show a count badge for one of its fragments, e.g. on its navigation tab.
 */
interface Badger {
    fun setBadge(fragment: Fragment, count: Int)
}
