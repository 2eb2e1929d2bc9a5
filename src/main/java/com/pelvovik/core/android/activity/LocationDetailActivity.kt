/*
 * Shows one event on a map screen. The event comes in through the Builder passed to this activity.
 * Once the map fragment reports that its artists are ready, the event is drawn, centred, and
 * described in an expanded dialog that can be closed. Tapping any event marker later recentres the
 * map on it and reopens that same dialog.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogLocationDetail
import com.pelvovik.core.android.maps.MapBaseFragment
import com.pelvovik.core.android.model.entity.Event

class LocationDetailActivity : BuiltActivity() {

    class Builder(
        val event: Event
    ) : BuilderFor<LocationDetailActivity>(LocationDetailActivity::class.java)

    private lateinit var event : Event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_location_detail)

        this.findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }

        (superBuilder as Builder).run {
            // The event is copied out of the builder before the map callback is registered below.
            this@LocationDetailActivity.event = this.event
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as MapBaseFragment
        // The callback is assigned after the event is set, so onArtistsReady can read the lateinit
        // event without it being uninitialised.
        mapFragment.onArtistsCreated = { onArtistsReady(it) }
    }

    private fun onArtistsReady(mapArtist: MapBaseFragment) {

        val dialogLocationDetail = DialogLocationDetail(mapArtist.dialogArtist).apply {
            collapsed = false
            setEvent(this@LocationDetailActivity.event)
            setCloseable(true)
            show()
        }

        mapArtist.mapArtist.apply {
            add(event)
            moveTo(event)
            // The dialog was built once, for the original event, so tapping a marker only moves
            // the map and shows the existing dialog.
            onClick = {
                if (it is Event) {
                    moveTo(it)
                    dialogLocationDetail.show()
                }
            }
        }

        mapArtist.updateMyMarker()
    }


}
