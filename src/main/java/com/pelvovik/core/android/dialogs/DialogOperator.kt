/*
 * Binds eight switches in an operator dialog to the flags of an immutable Options value. When a
 * switch changes, the current options are copied with that one flag altered. The copy is written
 * back to all switches through setOptions and then reported through onChange. The private options
 * field is the value every listener copies from, so it must stay in step with what the switches
 * show.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Switch
import com.pelvovik.core.android.R

class DialogOperator(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_operator) {
    var onChange: (Options) -> Unit = {}
    /**
     * Starts with every flag true, but the switches only reflect it once setOptions has been
     * called.
     */
    private var options = Options()

    init {
        // Setting a CompoundButton to the state it already has does not fire its listener. So the
        // write-back in setOptions does not call these lambdas again for the switch that changed.
        view.findViewById<Switch>(R.id.patrolsCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(patrols = b)) }
        view.findViewById<Switch>(R.id.tripsCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(trips = b)) }
        view.findViewById<Switch>(R.id.respondersCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(responders = b)) }
        view.findViewById<Switch>(R.id.guardsCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(guards = b)) }
        view.findViewById<Switch>(R.id.sitesCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(sites = b)) }
        view.findViewById<Switch>(R.id.zonesCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(zones = b)) }
        view.findViewById<Switch>(R.id.newsCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(news = b)) }
        view.findViewById<Switch>(R.id.incidentsCheckbox).setOnCheckedChangeListener { _, b -> updateOptions(options.copy(incidents = b)) }
    }

    /**
     * The switches and the stored value are updated before onChange runs, so the callback sees a
     * dialog already in the new state.
     */
    private fun updateOptions(options: Options) {
        setOptions(options)
        onChange(options)
    }

    fun setOptions(options: Options) {
        // Assigned before the switch writes, so any listener fired by those writes copies from the
        // new value.
        this.options = options
        view.findViewById<Switch>(R.id.patrolsCheckbox).isChecked = options.patrols
        view.findViewById<Switch>(R.id.tripsCheckbox).isChecked = options.trips
        view.findViewById<Switch>(R.id.respondersCheckbox).isChecked = options.responders
        view.findViewById<Switch>(R.id.guardsCheckbox).isChecked = options.guards
        view.findViewById<Switch>(R.id.sitesCheckbox).isChecked = options.sites
        view.findViewById<Switch>(R.id.zonesCheckbox).isChecked = options.zones
        view.findViewById<Switch>(R.id.newsCheckbox).isChecked = options.news
        view.findViewById<Switch>(R.id.incidentsCheckbox).isChecked = options.incidents
    }

    /**
     * Every flag defaults to true, so Options() means all categories on.
     */
    data class Options(val patrols: Boolean = true, val trips: Boolean = true, val responders: Boolean = true,
                       val guards: Boolean = true, val sites: Boolean = true, val zones: Boolean = true,
                       val news: Boolean = true, val incidents: Boolean = true)

}
