/*
 * Draws a list of checkbox rows in linearLayout, one per choice, and tracks the chosen subset.
 * Setting choices, setting chosen, or changing the enabled state rebuilds every row through
 * update(). A tap replaces chosen with a new list, which rebuilds the rows, and then calls the
 * callback from setOnChange. Labels come from adapter, which defaults to toString().
 */
package com.pelvovik.core.android.helper

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Renders one checkbox row per choice inside linearLayout and keeps the chosen subset; a tap ticks
 * or unticks a row and then calls the change callback. Assigning choices or chosen redraws every
 * row and does not call it. Selection is tested with contains, so chosen items must be equal to
 * entries in choices to show as ticked.
 */
class ButtonGroup(activity: Activity, private val linearLayout: LinearLayout) {

    private val inflater = activity.layoutInflater
    /**
     * Does nothing until setOnChange is called. It runs only after a tap, never after an
     * assignment.
     */
    private var onChange: () -> Unit = {}
    private var enableCheckboxes = true

    /**
     * Labels each choice; assign it before choices, since assigning choices draws the rows.
     */
    var adapter: (Any) -> String = { it.toString() }

    /**
     * Assigning redraws at once, using whatever adapter and chosen hold at that moment.
     */
    var choices = listOf<Any>()
        set(value) {
            field = value
            update()
        }

    /**
     * Chosen items that are not among the choices are kept in the list but are never drawn.
     */
    var chosen = listOf<Any>()
        set(value) {
            field = value
            update()
        }

    fun setOnChange(block: () -> Unit) {
        onChange = block
    }

    /**
     * Disabled rows are dimmed and ignore taps, but still show which choices are chosen.
     */
    fun setEnableCheckboxes(enable: Boolean) {
        enableCheckboxes = enable
        update()
    }

    private fun update() {
        // Clearing first keeps the rows from piling up, since every update builds the whole set
        // again.
        linearLayout.removeAllViews()
        for (choice in choices) {
            val isChosen = chosen.contains(choice)
            // The row is inflated with a null parent, so LinearLayout.addView gives it default
            // layout params.
            val item = inflater.inflate(R.layout.view_checkbox_item, null)
            item.findViewById<TextView>(R.id.textView)?.text = adapter(choice)
            item.findViewById<ImageView>(R.id.imageView)?.setImageResource(if (isChosen) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect)
            // Disabled rows are drawn at half opacity, and their click listener returns early.
            item.isEnabled = enableCheckboxes
            item.alpha = if (enableCheckboxes) 1f else 0.5f
            item.setOnClickListener {
                if (!enableCheckboxes) return@setOnClickListener
                // isChosen is the state captured when this row was built; it holds because every
                // assignment to chosen rebuilds all rows.
                chosen = if (isChosen) chosen - choice else chosen + choice
                // Runs after chosen is reassigned, so the callback reads the new selection.
                onChange()
            }
            linearLayout.addView(item)
        }
    }
}
