/*
 * Draws a horizontal bar of coloured segments from a status-to-count map: setData rebuilds all
 * children on every call, and colourOf maps each status to a colour resource.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.User

/**
 * A bar of a role's users by operational status, of the kind of [PatrolStatusIndicator]: one
 * segment a status with users, as wide as its share of them, in the status's colour.
 */
class PersonnelStatusIndicator : LinearLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setData(data: Map<User.Operational.Status, Int>) {
        removeAllViews()
        // Zero or negative counts get no segment, and each kept segment has width 0 and weight
        // count, e.g. {AVAILABLE=3, ON_BREAK=1, UNKNOWN=0} gives green over 3/4 and orange over
        // 1/4, in the map's iteration order, each tagged with its status.
        data.filterValues { it > 0 }.forEach { (status, count) ->
            addView(View(context).apply {
                tag = status
                setBackgroundColor(ContextCompat.getColor(context, colourOf(status)))
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, count.toFloat()))
        }
    }

    /**
     * The when is an exhaustive expression over the enum, so a new status fails to compile until
     * it is given a colour.
     */
    private fun colourOf(status: User.Operational.Status) = when (status) {
        User.Operational.Status.AVAILABLE -> R.color.sr_green
        User.Operational.Status.ON_TASK, User.Operational.Status.ON_INTERRUPTABLE_TASK -> R.color.sr_yellow
        User.Operational.Status.ON_BREAK -> R.color.sr_orange
        User.Operational.Status.UNAVAILABLE -> R.color.sr_red
        User.Operational.Status.NOT_LOGGED_IN -> R.color.sr_dark_grey
        User.Operational.Status.UNKNOWN -> R.color.sr_light_grey
    }
}
