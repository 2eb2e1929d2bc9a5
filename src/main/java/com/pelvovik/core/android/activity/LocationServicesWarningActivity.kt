/*
 * Warns that location services are off or that no position is known, and holds the user on screen
 * until that is resolved. startIfNeededFrom opens it only from an SRBaseActivity whose location
 * permission is granted. The screen re-evaluates on resume and on each location update from
 * LocationManager. It finishes itself once a provider is enabled and a location has arrived since
 * it opened. The button and back key close it only when a provider is on and a location exists;
 * otherwise the button opens the system location settings.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.LocationManager
import java.util.Date

class LocationServicesWarningActivity : SRBaseActivity() {

    companion object {
        // If true the auto close condition will can be satisfied, and the activity will finish
        private const val autoCloseIfLocationEnabled = true
        private const val autoCloseIfLocationKnown = false
        private const val autoCloseIfLocationRenews = true
        // If true the manual close condition will can be satisfied, and the activity can close
        private const val manualCloseIfLocationEnabled = true
        private const val manualCloseIfLocationKnown = true
        private const val manualCloseIfLocationRenews = false
        // If true, the warning is shown
        private const val openIfLocationNotEnabled = true
        private const val openIfLocationNotKnown = true
        private const val openIfLocationNotFresh = false
        // A fresh location updates in no longer than this time period
        private const val freshnessMillis = 20L*60L*1000L

        fun startIfNeededFrom(activity: Activity) {
            val srBaseActivity = activity as? SRBaseActivity
            // A failed cast and a missing permission both fail the != true test, so callers that
            // are not SRBaseActivity never open the warning.
            if (srBaseActivity?.isLocationPermissionGranted() != true) return

            if (locationServicesWarningNeeded(activity)) {
                (activity as SRBaseActivity).startActivity(Intent(activity, LocationServicesWarningActivity::class.java))
            }
        }

        private fun locationServicesWarningNeeded(activity: Activity): Boolean {
            // With no known location, the answer is openIfLocationNotKnown (true) whatever the
            // provider state. Otherwise the warning is needed only when both providers are off.
            if (LocationManager.getInstance().myLocation == null) return openIfLocationNotKnown
            return !locationServicesIsOn(activity)
        }

        private fun locationServicesIsOn(activity: Activity): Boolean {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            var gpsEnabled = false
            var networkEnabled = false
            // Each provider is queried in its own try, so an exception from one counts only that
            // one as disabled, and either provider being enabled counts as on.
            try {
                gpsEnabled = locationManager!!.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
            } catch (e: Exception) {
            }
            try {
                networkEnabled = locationManager!!.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
            }
            return gpsEnabled || networkEnabled
        }
    }

    /**
     * Wall-clock milliseconds at creation. checkAutoClose compares the location timestamp to this,
     * so a fix obtained before the screen opened does not close it.
     */
    private var timeOpened = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_services_off)
        appStatePolicy = AppStatePolicy.ALLOW

        DebugActivity.bindIfEnabledTo(this, findViewById<TextView>(R.id.titleTextView))

        timeOpened = Date().time

        // Every location update reruns the auto-close check.
        LocationManager.getInstance().locationUpdated.subscribeUI {
            checkAutoClose()
        }.untilDestroy()

        findViewById<Button>(R.id.button).setOnClickListener {
            if (allowedToClose()) {
                onBackPressed()
            }
            else {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        checkAutoClose()
        // The label follows allowedToClose at resume time: Close when closing is allowed,
        // otherwise the enable text that matches the settings action the button then performs.
        if (allowedToClose()) findViewById<Button>(R.id.button).setText(getString(R.string.action_close))
        else findViewById<Button>(R.id.button).setText(getString(R.string.location_services_off_enable))
    }

    override fun onBackPressed() {
        // Back does nothing until allowedToClose holds.
        if (allowedToClose()) {
            super.onBackPressed()
        }
    }

    private fun checkAutoClose() {
        // Example: the screen opens at time T. A fix stamped T minus 5 seconds fails renewedCheck
        // even with GPS on. A fix stamped T plus 1 second with GPS on passes, and the activity
        // finishes.
        val renewedCheck = autoCloseIfLocationRenews && (LocationManager.getInstance().myLocationTimestamp() >= timeOpened)
        val enabledCheck = autoCloseIfLocationEnabled && locationServicesIsOn(this)
        if (enabledCheck && renewedCheck) {
            finish()
        }
    }

    private fun allowedToClose(): Boolean {
        val enabledCheck = manualCloseIfLocationEnabled && locationServicesIsOn(this)
        // Both a non-null location and an enabled provider are required; if either is missing, the
        // screen stays open.
        return (manualCloseIfLocationKnown && LocationManager.getInstance().myLocation != null) && enabledCheck
    }


}
