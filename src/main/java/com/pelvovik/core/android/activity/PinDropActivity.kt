/*
 * Shows a pin-drop screen built entirely from its Builder: the fields chosen by the caller are
 * copied into the embedded PinDropFragment and used to set the title. The fragment reports back
 * through saveLocationsAndSurface, which closes the screen and passes the result to the Builder's
 * saveAction.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.StringRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PinDropFragment
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Surface

class PinDropActivity : BuiltActivity() {
    class Builder : BuilderFor<PinDropActivity>(PinDropActivity::class.java) {
        /**
         * Each field keeps its default unless the caller sets it; saveAction does nothing by
         * default.
         */
        var selectedSurface: Surface?                      = null
        var mode            : LocationsInflater.Mode       = LocationsInflater.Mode.INCIDENT
        @StringRes var title: Int = R.string.map_label_pin_drop
        var locations       : List<Location>               = emptyList()
        var saveAction      : (List<Location>, Surface) -> Unit      = { _, _ -> }
    }

    private lateinit var pinDropFragment : PinDropFragment
    private lateinit var builder         : Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_drop)
        appStatePolicy = AppStatePolicy.ALLOW
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        // Throws if the activity was started from a different builder type, so it must be launched
        // through this Builder.
        builder = superBuilder as Builder
        // The fragment is read from the layout, so this must come after setContentView.
        pinDropFragment = supportFragmentManager.findFragmentById(R.id.drawFragment) as PinDropFragment
        pinDropFragment.apply {
            setMode(builder.mode)
            setSurface(builder.selectedSurface)
            setLocations(builder.locations)
        }
        findViewById<TextView>(R.id.titleTextView).text = getString(builder.title)
    }

    //region INTERFACE
    fun saveLocationsAndSurface(locations: List<Location>, surface: Surface) {
        // finish only schedules closing, so saveAction below still runs with the given values.
        finish()
        builder.saveAction(locations, surface)
    }
    //endregion
}
