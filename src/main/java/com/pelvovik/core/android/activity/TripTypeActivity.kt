/*
 * Lets the user pick one trip type from a list that a filter can narrow, then passes the choice
 * back through the builder's onSelect callback. The list adapter puts two static rows ahead of the
 * type rows. Row 1 opens the filter chooser, and type rows change the selection. typesAll is read
 * from the builder once, while typesFiltered, selectedType and filter are shared by the click
 * handlers, setFilter and the inner adapter, so each change ends in notifyDataSetChanged to redraw
 * the rows. The Done button is visible only while a type is selected.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.TripFilter
import com.pelvovik.core.android.util.visibleOrGone

import kotlinx.android.synthetic.main.activity_trip_type.*

class TripTypeActivity : BuiltActivity() {

    private lateinit var builder: Builder
    private lateinit var adapter: BaseAdapter
    private lateinit var typesAll: List<Trip.Type>
    private lateinit var typesFiltered: List<Trip.Type>
    private var selectedType: Trip.Type? = null
    private lateinit var filter: TripFilter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_type)

        val activity = this

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            activity.finish()
        }

        // superBuilder is cast to this class's Builder, so the activity must be started through
        // TripTypeActivity.Builder or this cast throws.
        builder = superBuilder as Builder
        typesAll = builder.types
        typesFiltered = typesAll
        adapter = AdapterOnAdapter(
                StaticViewsAdapter(this, R.layout.view_price_info, R.layout.view_filter),
                TypesAdapter())

        listView.adapter = adapter


        listView.setOnItemClickListener { parent, view, position, id ->
            val item = listView.adapter.getItem(position)
            // After opening the chooser, the type check below still runs, so clicks on rows whose
            // item is not a Trip.Type leave the selection unchanged.
            if (position == 1) {
                launchFilterChooser()
            }
            if (item !is Trip.Type) return@setOnItemClickListener
            setType(item)
            adapter.notifyDataSetChanged()
        }

        button.setOnClickListener {
            // Done is shown only while a type is selected, so a null here is treated as an error;
            // the activity finishes before the callback is invoked.
            val type = selectedType ?: throw Exception("Done clicked with no selectedtype selected.")
            finish()
            builder.onSelect.invoke(type)
        }

        // setFilter needs the adapter to exist because it notifies it, and setType must come after
        // it because setFilter clears any selection missing from the filtered list.
        setFilter(TripFilter())
        setType(builder.type)
    }

    private fun setType(type: Trip.Type?) {
        this.selectedType = type
        button.visibleOrGone(type != null)
    }

    private fun launchFilterChooser() {
        TripFilterActivity.Builder().apply {
            types = typesAll
            tripFilter = filter
            onSelect = { setFilter(it) }
        }.startFrom(this)
    }

    // If the new filter drops the selected type from typesFiltered, the selection is cleared and
    // the Done button is hidden.
    private fun setFilter(filter: TripFilter) {
        this.filter = filter
        typesFiltered = typesAll.filter(filter::matches)
        if (!typesFiltered.contains(selectedType)) setType(null)
        adapter.notifyDataSetChanged()
    }

    private fun showTripTypeInfo(type: Trip.Type) {
        val name = getString(type.serviceTypeStringResource())
        // Only the two named service types get their own description; any other value falls back
        // to the standard text.
        val explanation = when(type.serviceType) {
            "TRANSPORT_SECURE" -> R.string.transport_secure_description_label
            "TRANSPORT_PROTECTION" -> R.string.transport_protection_description_label
            else -> R.string.transport_standard_description_label
        }
        DialogActivity.OldBuilder().apply {
            title = getString(R.string.trip_details_label, name)
            message = getString(explanation)
        }.startFrom(this)

    }

    private inner class TypesAdapter : BaseAdapter() {

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Positions here index typesFiltered, so they count only the type rows, not the static
         * rows ahead of them.
         */
        override fun getItem(position: Int) = typesFiltered[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getCount() = typesFiltered.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val type = typesFiltered[position]

            // Check if an existing view is being reused, otherwise inflate the view
            val view = convertView ?:
                inflater.inflate(R.layout.list_item_trip_type, parent, false) ?:
                throw Exception("Could not inflate view.")

            view.findViewById<TextView>(R.id.typeTextView).text = getString(type.serviceTypeStringResource())
            view.findViewById<TextView>(R.id.companyTextView).text = type.securityCompanyName
            view.findViewById<TextView>(R.id.vehicleTextView).text = type.vehicleType
            view.findViewById<TextView>(R.id.priceTextView).text = type.estimatedPrice

            // The highlight and the info listener are set again on every bind, because a recycled
            // convertView may still carry another row's state.
            view.findViewById<LinearLayout>(R.id.fullLayout).isSelected = (selectedType == type)
            view.findViewById<ImageView>(R.id.infoImageView).setOnClickListener {
                showTripTypeInfo(type)
            }

            // A null reliability is drawn as zero stars.
            Rater.setStars(this@TripTypeActivity,
                    view.findViewById<LinearLayout>(R.id.ratingBar), type.reliability ?: 0)
            return view
        }

    }

    // The caller sets types and the initially selected type before starting the activity; onSelect
    // defaults to a no-op.
    class Builder: BuiltActivity.BuilderFor<TripTypeActivity>(TripTypeActivity::class.java) {
        lateinit var types: List<Trip.Type>
        lateinit var type: Trip.Type
        var onSelect: (Trip.Type) -> Unit = {}
    }
}
