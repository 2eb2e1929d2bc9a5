/*
 * Lets the user type an address and pick one of the locations the server suggests for it, handing
 * the choice to the builder's onSelect callback and then closing. The builder passed in supplies
 * the starting location, the position and mode that pick the icon and number, and that callback.
 * Each text change goes through a timer debounce. When the timer fires, the current needle is sent
 * to the regions API along with the user's regionId. A successful answer that still matches the
 * needle replaces locations and refreshes the inner adapter, which reads that list directly.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.LocationsInflater.Companion.iconForModeAndPosition
import com.pelvovik.core.android.helper.LocationsInflater.Mode
import com.pelvovik.core.android.helper.LocationsInflater.Mode.TRANSPORT
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import java.util.Timer
import java.util.TimerTask

class EditLocationActivity : BuiltActivity() {
    /**
     * Read by both the adapter and the item click listener, and only ever replaced as a whole, so
     * the positions they use refer to the same list.
     */
    var locations : List<Location> = listOf()
    val locationsAdapter: LocationsAdapter = LocationsAdapter()
    /**
     * Delay in milliseconds between the last keystroke and the lookup.
     */
    private var debounce: Long = 1000
    private var timerTask: TimerTask? = null
    /**
     * Holds the latest typed text. The timer task reads it when it fires, and each answer's query
     * is compared against it.
     */
    var needle: String = ""

    class Builder: BuiltActivity.BuilderFor<EditLocationActivity>(EditLocationActivity::class.java) {
        var location: Location? = null
        var position: Int = 1
        var mode: Mode = TRANSPORT
        var onSelect: ((Location) -> Unit) = {}
    }

    private lateinit var inflater: LayoutInflater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_location)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }

        val builder = superBuilder as Builder

        val editAddress = builder.location?.address ?: getString(R.string.edit_address_enter_address)

        // A location with a point starts as editable text with the cursor at the end. Otherwise
        // the address, or the prompt string, is only a hint and the field starts empty.
        if (builder.location?.point != null) findViewById<EditText>(R.id.addressEditText).run {
            setText(editAddress)
            setSelection(editAddress.length)
        }
        else findViewById<EditText>(R.id.addressEditText).run {
            setHint(editAddress)
        }

        inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        findViewById<ListView>(R.id.listView).adapter = locationsAdapter
        // The click position indexes locations directly, because the adapter maps each position
        // onto that same list.
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            builder.onSelect(locations[position])
            finish()
        }

        findViewById<EditText>(R.id.addressEditText).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                waitThenUpdateSuggestions(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })


        // For example, position 1 gives 1 in TRANSPORT and 2 in any other mode. Position 0 in
        // TRANSPORT gives 0, so the number view is cleared.
        val numberInMode = builder.position + if(builder.mode == TRANSPORT) 0 else 1
        findViewById<ImageView>(R.id.iconImageView).setImageResource(iconForModeAndPosition(builder.mode, builder.position))
        findViewById<TextView>(R.id.numberTextView).text = if(numberInMode > 0) numberInMode.toString() else null
    }

    override fun onResume() {
        super.onResume()
        findViewById<EditText>(R.id.addressEditText).requestFocus()
    }

    // Debounces typing: only the latest input is looked up once the delay has passed
    private fun waitThenUpdateSuggestions(s: String) {
        needle = s
        // Cancelling the pending task means text typed within the delay replaces the earlier text,
        // and only one lookup runs. Each call schedules on a new Timer, so the lookup starts off
        // the main thread.
        timerTask?.cancel()
        timerTask = kotlin.concurrent.timerTask { updateSuggestions(needle) }
        Timer().schedule(timerTask, debounce)
    }


    private fun updateSuggestions(s: String) {
        // Blank input leaves the current suggestions on screen.
        if(s.isBlank()) return

        // Without a regionId there is nothing to look up, so the request is skipped.
        val regionId = PersistenceServices.getInstance().user?.general?.regionId ?: return

        NetworkServices.getInstance().regionsAPI.getMatchingLocations(regionId, s).subscribeOnceUI {
            it.onSuccess {
                // Ignore answers to queries that are no longer current
                if(it.query == needle) {
                    // A missing list from the server is shown as no suggestions.
                    locations = it.locations ?: listOf()
                    locationsAdapter.notifyDataSetChanged()
                }
            }
            it.onError {
                // On failure the previous suggestions stay in place.
                showSnackBar(getString(R.string.error_could_not_get_suggested_addresses))
            }
        }
    }

    inner class LocationsAdapter: BaseAdapter() {
        override fun getCount(): Int {
            return locations.size
        }

        override fun getItem(position: Int): Any {
            return locations[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows are reused, so both text views are overwritten for each position.
            val view = convertView ?: inflater.inflate(R.layout.list_item_suggested_location, null)

            val nameTextView = view.findViewById<TextView>(R.id.nameTextView)
            val addressTextView = view.findViewById<TextView>(R.id.addressTextView)

            // First comma-separated part is shown as the name, the rest as the address
            locations[position].addressOrLatLng()?.let { address ->
                val asSplit = address.split(",")
                // For example, "Main St 5, Springfield" shows "Main St 5" as the name.
                nameTextView.text = asSplit[0].trim()
                addressTextView.text = asSplit.drop(1).join(",").trim()
            }
            return view
        }
    }
}
