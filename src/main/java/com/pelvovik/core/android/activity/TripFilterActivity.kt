/*
 * Lets the user narrow trips by security company, service type and vehicle type, plus armed and
 * unmarked switches, and hands the result back through the builder's callback. onCreate reads the
 * caller's Builder, collects the distinct non-null values of each attribute from its trip types as
 * selectable choices, then shows the incoming filter. Reset loads a default TripFilter into the
 * controls. Update reads the controls back into a new TripFilter, closes the screen and passes the
 * filter to onSelect.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.TripFilter

class TripFilterActivity : BuiltActivity() {

    /**
     * types and tripFilter are lateinit and read in onCreate, so both must be set before the
     * activity starts. onSelect defaults to a no-op.
     */
    class Builder : BuilderFor<TripFilterActivity>(TripFilterActivity::class.java) {
        lateinit var types: List<Trip.Type>
        lateinit var tripFilter: TripFilter
        var onSelect: (TripFilter) -> Unit = {}
    }

    private lateinit var securityCompanyButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var vehicleTypeButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var tripTypeButtonGroup: com.pelvovik.core.android.helper.ButtonGroup
    private lateinit var builder: Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_filter)

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { finish() }

        // The builder that launched this activity must be this Builder, or the cast throws
        // ClassCastException.
        val builder = superBuilder as Builder
        this.builder = builder

        val types = builder.types

        // Nulls are dropped and duplicates removed in first-seen order, so companies [A, null, A,
        // B] become the choices [A, B].
        val securityCompanyNames = types.mapNotNull { it.securityCompanyName }.distinct()
        val serviceTypes = types.mapNotNull { it.serviceType }.distinct()
        val vehicleTypes = types.mapNotNull { it.vehicleType }.distinct()

        securityCompanyButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, findViewById(R.id.securityCompanyLayout)).also {
            it.choices = securityCompanyNames
        }
        vehicleTypeButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, findViewById(R.id.vehicleTypeLayout)).also {
            it.choices = vehicleTypes
        }
        tripTypeButtonGroup = com.pelvovik.core.android.helper.ButtonGroup(this, findViewById(R.id.tripTypeLayout)).also {
            it.choices = serviceTypes
        }

        findViewById<TextView>(R.id.unmarkedTextView).setOnClickListener {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.unmarked_vehicle_label)
                message = getString(R.string.unmarked_vehicle_body)
                startFrom(this@TripFilterActivity)
            }
        }

        findViewById<TextView>(R.id.armedTextView).setOnClickListener {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.armed_label)
                message = getString(R.string.armed_body)
                startFrom(this@TripFilterActivity)
            }
        }

        // Runs after all three groups have their choices, so the incoming selections are shown
        // against a full list.
        setFilter(this.builder.tripFilter)

        findViewById<Button>(R.id.resetButton).setOnClickListener {
            setFilter(TripFilter())
        }

        // onSelect is only reached through this button, so leaving via the back button returns no
        // filter.
        findViewById<Button>(R.id.updateButton).setOnClickListener {
            finishedAndReturnFilter()
        }
    }

    private fun finishedAndReturnFilter() {
        // finish only schedules the close, so the views below can still be read.
        finish()
        // Each chosen value is turned into its string form, so the filter holds strings whatever
        // type the choices have.
        val securityCompanyNames = securityCompanyButtonGroup.chosen.map { it.toString() }
        val serviceTypes = tripTypeButtonGroup.chosen.map { it.toString() }
        val vehicleTypes = vehicleTypeButtonGroup.chosen.map { it.toString() }
        val armed = findViewById<Switch>(R.id.armedCheckbox).isChecked
        val unmarked = findViewById<Switch>(R.id.unmarkedCheckbox).isChecked

        val filter = TripFilter(
            securityCompanyNames = securityCompanyNames,
            serviceTypes = serviceTypes,
            vehicleTypes = vehicleTypes,
            unmarked = unmarked,
            armed = armed
        )
        builder.onSelect(filter)
    }

    private fun setFilter(filter: TripFilter) {
        securityCompanyButtonGroup.chosen = filter.securityCompanyNames
        tripTypeButtonGroup.chosen = filter.serviceTypes
        vehicleTypeButtonGroup.chosen = filter.vehicleTypes
        findViewById<Switch>(R.id.unmarkedCheckbox).isChecked = filter.unmarked
        findViewById<Switch>(R.id.armedCheckbox).isChecked = filter.armed
    }

    /**
     * Setting either choices or chosen rebuilds every row.
     */
    private inner class ButtonGroup(val linearLayout: LinearLayout) {
        var choices: List<Any> = listOf()
            set(value) {
                field = value
                update()
            }
        var chosen: List<Any> = listOf()
            set(value) {
                field = value
                update()
            }
        /**
         * A chosen row can only be cleared while more than min are chosen, so with min 1 and one
         * chosen row, tapping it does nothing.
         */
        var min = 0
        var max = 0
        var adapter: (Any) -> String = { it.toString() }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Rebuilds one checkbox row per choice, marking the chosen ones.
        private fun update() {
            linearLayout.removeAllViews()
            for (choice in choices) {
                // Uses equals on the stored values, so a chosen entry must equal a choice to show
                // as selected.
                val isChosen = chosen.contains(choice)
                val view = inflater.inflate(R.layout.view_checkbox_item, null)

                val textView = view.findViewById<TextView>(R.id.textView)
                val imageView = view.findViewById<ImageView>(R.id.imageView)

                // Safe calls leave a row unlabelled or without an icon if the item layout lacks
                // that view.
                textView?.text = adapter(choice)
                imageView?.setImageResource(if (isChosen) R.drawable.icon_checkbox_select else R.drawable.icon_checkbox_deselect)

                // Toggles the choice within the min/max bounds; a max of 0 means no upper limit.
                view.setOnClickListener {
                    // isChosen was read when the row was built. Each change to chosen rebuilds all
                    // rows, so it matches the current state. With max 2 and A and B chosen,
                    // tapping C adds nothing.
                    if (isChosen && chosen.size > min) {
                        chosen = chosen - choice
                    }
                    if (!isChosen && (chosen.size < max || max == 0)) {
                        chosen = chosen + choice
                    }
                }

                linearLayout.addView(view)
            }
        }
    }
}
