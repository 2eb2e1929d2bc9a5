/*
 * Holds the icon, maximum and rating and rebuilds every ImageView whenever any of them changes;
 * each icon's click listener writes the rating back, which rebuilds the row, and only then calls
 * the change callback.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.R

/**
 * A row of maxRating icons whose first [rating] icons are lit (tinted star_on) and the rest dimmed
 * (star_off). Tapping an icon sets the rating to its position and reports it to the change
 * callback; a rating set in code is not reported.
 */
class SRRatingBar : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var iconDrawableResId = R.drawable.icon_rating
    private var maxRating = 5
    private var onChange: (Int) -> Unit = {}

    var rating: Int = 0
        set(value) {
            field = value
            updateBar()
        }

    /**
     * This block runs after the property initializers above it, so the first build sees the
     * default icon, a maximum of 5 and rating 0.
     */
    init {
        orientation = HORIZONTAL
        updateBar()
    }

    fun setIconDrawableResId(resId: Int) {
        iconDrawableResId = resId
        updateBar()
    }

    fun setMaxRating(max: Int) {
        maxRating = max
        updateBar()
    }

    fun setOnChange(block: (Int) -> Unit) {
        // No rebuild is needed, because the listeners read onChange at click time and so use the
        // latest callback.
        onChange = block
    }

    /**
     * A null rating hides the bar rather than showing zero icons lit.
     */
    fun setRatingOrGone(rating: Int?) {
        visibility = if (rating != null) VISIBLE else GONE
        // With null the previous rating is kept and shows again once the bar is made visible.
        rating?.let { this.rating = it }
    }

    /**
     * Rebuilds the icons from the current icon, maximum and rating.
     */
    fun updateBar() {
        removeAllViews()
        for (position in 1..maxRating) {
            addView(ImageView(context).apply {
                setImageResource(iconDrawableResId)
                // Example: maxRating 5 and rating 3 lights icons 1 to 3 and dims 4 and 5; a rating
                // above the maximum lights them all, and a maximum below 1 builds no icons.
                setColorFilter(ContextCompat.getColor(context, if (position <= rating) R.color.star_on else R.color.star_off))
                setOnClickListener {
                    rating = position
                    onChange(position)
                }
            })
        }
    }
}
