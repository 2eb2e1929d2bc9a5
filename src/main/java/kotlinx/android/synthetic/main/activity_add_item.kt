// The views of activity_add_item.xml, read from a screen, in place of the synthetic
// properties of Kotlin Android Extensions.
package kotlinx.android.synthetic.main.activity_add_item

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R

/**
 * Each getter calls findViewById on every access, so it finds the view only after setContentView
 * has inflated this layout.
 */
val Activity.addButton: Button get() = findViewById(R.id.addButton)
val Activity.backButton: View get() = findViewById(R.id.backButton)
/**
 * The declared type fixes the cast, and a view of another class at this id throws
 * ClassCastException on access.
 */
val Activity.itemListLayout: ListView get() = findViewById(R.id.itemListLayout)
val Activity.navTextView: TextView get() = findViewById(R.id.navTextView)
val Activity.saveButton: View get() = findViewById(R.id.saveButton)
