/*
 * Dialog that lists locations, lets the user select or delete them, and shows its action buttons
 * only once enough locations carry a point. setLocations copies canDelete and the select and
 * delete actions into a LocationsInflater before inflating, so those fields must be set before
 * that call. useIconsFor sets how many points are needed.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

class DialogAddLocations(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_add_locations) {
    var canDelete: Boolean = false
    var negativeAction: ((DialogAddLocations) -> Unit)? = null
    private val locationsLayout: LinearLayout
    val locationsInflator: LocationsInflater
    var positiveAction: ((DialogAddLocations) -> Unit) = {}
    var selectAction: ((Location) -> Unit) = {}
    var deleteAction: ((Location) -> Unit) = {}
    /**
     * Points needed before the buttons show: 2 by default and for TRANSPORT, 1 for any other mode
     * passed to useIconsFor.
     */
    private var requiredLocations = 2

    private var locations: List<Location> = listOf()

    init {
        locationsLayout = view.findViewById<LinearLayout>(R.id.locationsLayout)
        locationsInflator = LocationsInflater(locationsLayout, dialogArtist.inflater)

        collapsed = false
        // Redrawing with the stored list lets the inflater pick up the new collapsed state.
        expandCollapseAction = {
            setLocations(
                locations
            )
        }
    }

    fun useIconsFor(mode: LocationsInflater.Mode) {
        locationsInflator.useIconsFor(mode)

        requiredLocations = if (mode === LocationsInflater.Mode.TRANSPORT) 2 else 1

        // Hide expand/collapse button.
        if (mode === LocationsInflater.Mode.TRANSPORT) {
            // Renaming the tag takes these buttons out of the set that setLocations later shows or
            // hides by the original tag.
            for (button: View in view.childrenWithTag("expandCollapseButton")) {
                button.visibleOrNot(false)
                button.tag = "expandCollapseButtonGone"
            }
        }
    }

    fun setTitle(@StringRes resId: Int) {
        findTextView(R.id.titleTextView).text = context.getString(resId)
    }

    fun setLocations(locations: List<Location>) {
        findButton(R.id.negativeButton).setOnClickListener { v ->
            if (null != negativeAction) {
                negativeAction!!.invoke(this)
            }
        }

        findButton(R.id.positiveButton).setOnClickListener { v -> positiveAction?.invoke(this) }

        this.locations = locations

        locationsInflator.canDelete = canDelete
        locationsInflator.selectAction = selectAction
        locationsInflator.deleteAction = deleteAction
        locationsInflator.setCollapsed(collapsed)
        locationsInflator.inflate(locations)

        // Shown only for three or more locations.
        for (button: View in view.childrenWithTag("expandCollapseButton")) {
            button.visibleOrNot(locations.size > 2)
        }

        val showNegative = null != negativeAction
        findButton(R.id.negativeButton).visibleOrGone(showNegative)
        // Views tagged oneButtonOnly appear exactly when there is no negative action.
        view.childrenWithTag("oneButtonOnly").visibleOrGone(!showNegative)

        // Don't show buttons until enough locations have a point.
        val foundCount = locations.mapNotNull { it.point }.size

        // For example, in TRANSPORT mode with three locations of which one has a point, foundCount
        // is 1, below 2, so the buttons stay hidden.
        setButtonsVisible(foundCount >= requiredLocations)
    }

    private fun setButtonsVisible(how: Boolean) {
        view.childrenWithTag("whenButtons").visibleOrGone(how)
    }
}
