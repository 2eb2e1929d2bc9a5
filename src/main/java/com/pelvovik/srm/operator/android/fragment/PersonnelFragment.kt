/*
 * Reuses the core personnel list, hides its action buttons and replaces the filter each time the
 * filter screen returns a choice.
 */
package com.pelvovik.srm.operator.android.fragment

import android.os.Bundle
import android.view.View
import com.pelvovik.core.android.helper.PersonnelFilter
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.srm.operator.android.activity.PersonnelFilterActivity

/**
 * The personnel tab of the operator app: the core list of the company's other users (any role),
 * narrowed by a [PersonnelFilter] chosen in [PersonnelFilterActivity].
 */
class PersonnelFragment : com.pelvovik.core.android.fragment.PersonnelFragment(null) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is created or downloaded from this list.
        setNavigationButtonVisibleOrGone(false)
        downloadButtonLayout.visibleOrGone(false)
    }

    override fun filterChange() {
        PersonnelFilterActivity.Builder().apply {
            // The current filter is handed over as the starting selection.
            personnelFilter = filter
            // The filter is replaced only when the filter screen returns a selection, and the list
            // is rebuilt at once.
            onSelect = {
                filter = it
                onUpdatedUsers()
            }
        }.startFrom(this)
    }

    /**
     * Reads the filter at call time, so a selection counts as soon as onSelect stores it.
     */
    override fun getFilterCount(): Int = filter.count()
}
