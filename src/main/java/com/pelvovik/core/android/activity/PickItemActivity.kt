/*
 * Lets the user pick one or more items from a list, with everything configured by the WithChoices
 * builder taken from superBuilder. onCreate wires the title, the confirm button, an optional
 * search header and the list. Row clicks go to the builder's clickedPosition, which updates
 * chosen; the activity then redraws the list and shows the confirm button once chosen reaches min.
 * Search text goes through updateChoices, which filters choices and pushes them to the builder's
 * shared adapter. getAdapter must run before clickedPosition or updateChoices, because both use
 * the adapter it stores.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.util.glideBindOrGone
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.trimAndDoAfterTextChanged
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot

import de.hdodenhof.circleimageview.CircleImageView

class PickItemActivity : BuiltActivity() {

    /**
     * Assigned in onCreate from superBuilder; the cast fails if the activity was started from a
     * different builder type.
     */
    private lateinit var builder: WithChoices<*>

    /**
     * The current selection, readable by onChoice or onSuccess, since both receive this activity.
     */
    val checked: List<Any?> get() = builder.chosen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_item)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW
        builder = superBuilder as WithChoices<*>

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.textView).apply {
            setTextOrGone(builder.title)
        }

        findViewById<FrameLayout>(R.id.buttonContainer).apply {
            // With the default min of 1 and nothing chosen, the confirm button stays hidden until
            // the first pick.
            visibleOrGone(builder.chosen.size >= builder.min)
        }

        findViewById<Button>(R.id.button).apply {
            setOnClickListener {
                // By default onChoice finishes the activity and then calls onSuccess.
                builder.onChoice(this@PickItemActivity)
            }
        }

        // Header row holding the search box; its filter layout is hidden, so only the search part
        // is used.
        val staticAdapter = StaticViewsAdapter(this, R.layout.view_filter).apply {
            views[0].apply {
                findViewById<LinearLayout>(R.id.filterLayout).visibleOrGone(false)
                val searchEditText = findViewById<EditText>(R.id.searchEditText)

                findViewById<ImageView>(R.id.searchButton).setOnClickListener {
                    hideSoftKeyboard()
                }

                // Every trimmed text change re-filters the list immediately.
                searchEditText.trimAndDoAfterTextChanged { text ->
                    updateChoices(text)
                }

                // Enter only closes the keyboard and consumes the event, because filtering already
                // happened as the text changed.
                searchEditText.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                        hideSoftKeyboard()
                        true
                    } else {
                        false
                    }
                }

                findViewById<ImageView>(R.id.deleteButton).setOnClickListener {
                    hideSoftKeyboard()
                    this@PickItemActivity.findViewById<EditText>(R.id.searchEditText).apply {
                        setText(null)
                    }
                    // Passing null restores the full choices and hides the delete button.
                    updateChoices(null)
                }
            }
        }


        // Must be called before any click or search, because getAdapter assigns the builder's gla.
        var adapter = builder.getAdapter(this)

        findViewById<ListView>(R.id.listView).apply {
            // The search header is added only when a matcher is set, so the row offset below
            // follows the same condition.
            this.adapter = if (builder.matchesText == null) {
                adapter
            } else {
                AdapterOnAdapter(staticAdapter, adapter)
            }
            onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, position, _ ->
                // The search header takes the first row when filtering is enabled
                val count = if (builder.matchesText == null) {
                    0
                } else {
                    1
                }

                // With the header present, list position 3 maps to item 2. Redrawing lets the
                // decorator repaint the selected state.
                builder.clickedPosition(this@PickItemActivity, position - count)
                (this@PickItemActivity.findViewById<ListView>(R.id.listView).adapter as BaseAdapter).notifyDataSetChanged()

                this@PickItemActivity.findViewById<FrameLayout>(R.id.buttonContainer).apply {
                    visibleOrGone(builder.chosen.size >= builder.min)
                }
            }
        }
    }



    private fun updateChoices(text: String?) {
        findViewById<ImageView>(R.id.deleteButton)?.visibleOrNot(!text.isNullOrBlank())
        builder.updateChoices(text)
        (findViewById<ListView>(R.id.listView).adapter as BaseAdapter).notifyDataSetChanged()
    }

    /**
     * Holds the picker's configuration, its selection state and the adapter shared with the
     * activity.
     */
    open class WithChoices<T>(
        var choices: List<T>
    ) : BuiltActivity.BuilderFor<PickItemActivity>(PickItemActivity::class.java) {

        private lateinit var gla: GenericListAdapter<T>
        var matchesText: ((T, String) -> Boolean)? = null

        var title: String? = null
        var closeOnSelectSingle = true
        var chosen: List<T> = emptyList()
        var min = 1
        /**
         * In multi-select mode a max of 0 removes the limit, as clickedPosition checks.
         */
        var max = 1
        var adapter: (T) -> String = { it.toString() }
        var subTextAdapter: (T) -> String? = { null }
        var imageAdapter: (T) -> String? = { null }
        var imageBorderAdapter: (T) -> Boolean = { true }
        var layoutResId = R.layout.list_item_picker
        /**
         * Marks a row as selected when its item is in chosen. The image border is set to zero only
         * when imageBorderAdapter returns false.
         */
        var decorator: (T, View) -> Unit = { item: T, view: View ->
            view.findViewById<LinearLayout>(R.id.container).isSelected = chosen.contains(item)
            view.findViewById<TextView>(R.id.textView).setText(adapter(item))
            view.findViewById<TextView>(R.id.subTextView).setTextOrGone(subTextAdapter(item))
            view.findViewById<CircleImageView>(R.id.imageView).glideBindOrGone(imageAdapter(item))
            if (!imageBorderAdapter(item)) {
                view.findViewById<CircleImageView>(R.id.imageView).setBorderWidth(0)
            }
        }

        var onChoice: (PickItemActivity) -> Unit = { pickItemActivity ->
            pickItemActivity.finish()
            onSuccess(pickItemActivity)
        }

        var onSuccess: (PickItemActivity) -> Unit = {  }

        fun getAdapter(activity: Activity) : GenericListAdapter<T> {
            gla = GenericListAdapter(activity, choices, layoutResId)
            gla.decorator = decorator
            return gla
        }

        fun clickedPosition(pickItemActivity: PickItemActivity, position: Int) {
            // The item is looked up through gla, the adapter the list is showing.
            val item = gla.getItem(position)

            // Single mode replaces the whole selection. When closeOnSelectSingle is true, one tap
            // also confirms.
            if (max == 1) {
                chosen = listOf(item)

                if (closeOnSelectSingle) {
                    onChoice(pickItemActivity)
                }
            } else {
                // Multi mode toggles the tapped item. For example, with max 2 and chosen [a, b],
                // tapping c gives size 2, which is not below 2, so chosen - c leaves [a, b]
                // unchanged.
                chosen = if (!chosen.contains(item)) {
                    if (chosen.size < max || max == 0) {
                        chosen + item
                    } else {
                        chosen - item
                    }
                } else {
                    chosen - item
                }
            }
        }

        fun updateChoices(text: String?) {
            val newChoices = text?.let {
                // When matchesText is null, every item passes. A null text skips filtering
                // entirely.
                choices.filter {matchesText?.let { match -> match(it, text)} ?: true }
            } ?: choices
            // Only the displayed items change; chosen keeps items that the filter hides.
            gla.updateItems(newChoices)
        }
    }

}
