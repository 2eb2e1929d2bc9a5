/*
 * An image button that stays enabled at the framework level while reporting its own enabled flag.
 * setEnabled always passes true to the superclass, stores the requested value, and marks the view
 * selected while it counts as disabled.
 */
package com.pelvovik.core.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

class AlwaysImageButton : AppCompatImageButton {

    /**
     * Set to true by each constructor, and changed afterwards only through setEnabled.
     */
    private var behaveEnabled: Boolean = false

    constructor(context: Context) : super(context) {
        behaveEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        behaveEnabled = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        behaveEnabled = true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(true)
        behaveEnabled = enabled
        isSelected = behaveEnabled == false
    }

    override fun isEnabled(): Boolean = behaveEnabled
}
