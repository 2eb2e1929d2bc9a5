/*
 * Marks the first N of up to five ImageView children in a rating container as on and the rest as
 * off; stars are tinted, while credibility icons are swapped.
 */
package com.pelvovik.core.android.helper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R

class Rater {

    companion object {

        /**
         * Does nothing when no container with that id exists under view.
         */
        fun setStars(context: Context, view: View, resId: Int, stars: Int) {
            val ratingView = view.findViewById<ViewGroup>(resId) ?: return
            setStars(context, ratingView, stars)
        }

        fun setStars(context: Context, viewGroup: ViewGroup, stars: Int) {
            try {
                (0..4).forEach {
                    val statsView = viewGroup.getChildAt(it) as? ImageView
                    // For stars = 3, children 0 to 2 get star_on and 3 to 4 get star_off;
                    // non-ImageView children are skipped.
                    val color = if (it < stars) R.color.star_on else R.color.star_off
                    statsView?.setColorFilter(ContextCompat.getColor(context, color))
                }
            } catch (e: Exception) {
                // stop at the first child that fails
            }
        }

        fun setCredibility(viewGroup: ViewGroup, credibility: Int) {
            val iconOn = R.drawable.icon_reliability_a
            val iconOff = R.drawable.icon_reliability_off_1

            try {
                (0..4).forEach {
                    val statsView = viewGroup.getChildAt(it) as? ImageView
                    // Same index rule as setStars, but sets a drawable instead of a tint.
                    val color = if (it < credibility) iconOn else iconOff
                    statsView?.setImageResource(color)
                }
            } catch (e: Exception) {
                // stop at the first child that fails
            }
        }
    }
}
