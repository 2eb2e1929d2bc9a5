/*
 * Lets the user edit an event filter made of user, category, severity and archive checkbox groups
 * plus optional from and to dates, and hands the result back through the Builder's callback.
 * onCreate hides views by user role, builds the groups and wires the buttons, then calls setFilter
 * to load the incoming filter, or an empty one. Every date change ends in showDates, which redraws
 * the date labels and icons. returnFilter reads the groups and dates into a new EventFilter,
 * finishes, and calls onSelect.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.EventFilter
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_event_filter.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventFilterActivity : BuiltActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_filter)
        appStatePolicy = AppStatePolicy.ALLOW
        // The activity must be started through this Builder; any other or null superBuilder makes
        // this cast throw.
        val builder = superBuilder as Builder

        backButtonView.setOnClickListener {
            finish()
        }

        val user = PersistenceServices.getInstance().user
        // With no user, both flags are false, so supervisor-only views are hidden and
        // responder-only views are shown.
        val isClient = user?.isCustomerOrClient ?: false
        val isLeader = user?.isSupervisorOrHigher ?: false

        mainLayout.childrenWithTag("HigherSupervisorOnly").visibleOrGone(isLeader)
        mainLayout.childrenWithTag("responderOnly").visibleOrGone(!isClient)

        // Reset only reloads the screen with a default EventFilter; nothing is returned until the
        // update button is pressed.
        resetButton.setOnClickListener {
            setFilter(EventFilter())
        }
        updateButton.setOnClickListener {
            returnFilter()
        }

        // Only the visibility container is hidden; the group is still built below, so setFilter
        // and returnFilter can use it either way.
        if (app != App.OPERATOR) visibilityContainer.visibleOrGone(false)
        visibilityButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, visibilityLayout).apply {
            choices = listOf(getString(R.string.visibility_show_archives))
        }
        userButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, userLayout).apply {
            choices = EventFilter.userChoices
        }

        categoryButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, categoryLayout).apply {
            choices = StaticData.instance.categories
        }

        severityButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, severityLayout).apply {
            adapter = { getString((it as Event.General.SeverityRating).stringResource()) }
            choices = Event.General.SeverityRating.values().toList()
        }

        // The arrow button toggles: with no date it opens the picker, with a date it clears it.
        // The picked date arrives later through onSuccess, which calls showDates again.
        fromDateButton.setOnClickListener {
            if (fromDate == null) chooseFromDate() else fromDate = null
            showDates()
        }

        fromDateTextView.setOnClickListener {
            chooseFromDate()
        }

        toDateButton.setOnClickListener {
            if (toDate == null) chooseToDate() else toDate = null
            showDates()
        }

        toDateTextView.setOnClickListener {
            chooseToDate()
        }

        setFilter(builder.eventFilter ?: EventFilter())
    }

    /**
     * Opens a date-only picker limited to the past and seeded with the current from date. If the
     * new from date is after the to date, the to date moves up to match, so from never ends up
     * after to.
     */
    private fun chooseFromDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = fromDate
            onSuccess = {
                fromDate = it
                if (toDate?.before(fromDate) == true) toDate = fromDate
                showDates()
            }
        }.startFrom(this)
    }

    /**
     * Mirror of chooseFromDate: a to date earlier than the from date pulls the from date back to
     * the same day.
     */
    private fun chooseToDate() {
        PickDateTimeActivity.Builder().apply {
            pickTime = false
            inPast = true
            date = toDate
            onSuccess = {
                toDate = it
                if (fromDate?.after(toDate) == true) fromDate = toDate
                showDates()
            }
        }.startFrom(this)
    }

    private lateinit var visibilityButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var userButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var categoryButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var severityButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    /**
     * Null means that end of the range is open, shown as "any date".
     */
    private var fromDate: Date? = null
    private var toDate: Date? = null

    private fun setFilter(filter: EventFilter) {
        userButtonGroup.chosen = filter.chosenUsers
        categoryButtonGroup.chosen = filter.chosenCategories
        severityButtonGroup.chosen = filter.chosenSeverity
        // Archive visibility is a group with one choice, the label string; a null showArchived
        // counts as false.
        visibilityButtonGroup.chosen =
            if (filter.showArchived == true) listOf(getString(R.string.visibility_show_archives)) else listOf()
        this.fromDate = filter.fromDate
        this.toDate = filter.toDate
        showDates()
    }

    private fun showDates() {
        // Locale.US keeps the month abbreviations the same whatever the device language.
        val formatter = SimpleDateFormat("dd/MMM/yyyy", Locale.US)
        val from = fromDate?.let { formatter.format(it) } ?: "any date"
        val to = toDate?.let { formatter.format(it) } ?: "any date"
        fromDateTextView.text = getString(R.string.from_x_label, from)
        fromDateButton.setImageResource(if (fromDate != null) R.drawable.icon_close else R.drawable.icon_arrow_right)
        toDateTextView.text = getString(R.string.event_filter_to_date, to)
        toDateButton.setImageResource(if (toDate != null) R.drawable.icon_close else R.drawable.icon_arrow_right)
    }

    private fun returnFilter() {
        val users = userButtonGroup.chosen.map { it.toString() }
        val severities = severityButtonGroup.chosen.map { it as Event.General.SeverityRating }
        val categories = categoryButtonGroup.chosen.map { it.toString() }
        // Choosing the single archive item is the only way this becomes true.
        val visible = visibilityButtonGroup.chosen.size > 0
        // Arguments are positional: users, categories, severities, from, to, then archive
        // visibility.
        val filter = EventFilter(users, categories, severities, fromDate, toDate, visible)
        // The activity finishes before onSelect runs, so the callback runs while this screen is
        // closing.
        finish()
        (superBuilder as Builder).onSelect(filter)
    }


    /**
     * Draws each choice as a checkbox row from view_checkbox_item. A click adds or removes that
     * choice within min and max, and each new value of chosen or choices rebuilds every row.
     */
    private inner class ButtonGroup(val linearLayout: LinearLayout) {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Deselecting is blocked once chosen.size equals min; for example, with min 1 and one item
         * chosen, clicking that item does nothing.
         */
        var min: Int = 0
        // 0 means no upper limit
        var max: Int = 0
        var choices = listOf<Any>()
            set(value) {
                field = value
                update()
            }
        var chosen = listOf<Any>()
            set(value) {
                field = value
                update()
            }

        var adapter: (Any) -> String = { it.toString() }

        private fun update() {
            linearLayout.removeAllViews()
            for (choice in choices) {
                // isSelected is captured when the row is drawn; this holds because every change to
                // chosen redraws all rows.
                val isSelected = chosen.contains(choice)
                val item = inflater.inflate(R.layout.view_checkbox_item, null)
                val textView = item.findViewById<TextView>(R.id.textView)
                val imageView = item.findViewById<ImageView>(R.id.imageView)
                textView?.text = adapter(choice)
                imageView?.setImageResource(if (isSelected) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect)
                item.setOnClickListener {
                    // isSelected is fixed for this row, so at most one of these two branches can
                    // apply per click.
                    if (isSelected && chosen.size > min) chosen = chosen.minus(choice)
                    if (!isSelected && (chosen.size < max || max == 0)) chosen = chosen.plus(choice)
                }
                linearLayout.addView(item)
            }
        }
    }

    /**
     * Read once, when the activity object is created.
     */
    private val app = BaseApplication.instance.app

    /**
     * Carries the filter to preload and the callback that receives the result; the default
     * onSelect ignores it.
     */
    class Builder : BuilderFor<EventFilterActivity>(EventFilterActivity::class.java) {
        var onSelect: (EventFilter) -> Unit = {}
        var eventFilter: EventFilter? = null
    }
}
