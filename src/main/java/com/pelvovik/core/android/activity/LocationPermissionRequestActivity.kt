/*
 * Keeps the user on this screen until fine location permission is granted. Back is ignored, the
 * base state check is skipped, and the button asks the system for the permission. The screen
 * finishes with OK only when the first result is granted, so a denial leaves it open for another
 * try.
 */
package com.pelvovik.core.android.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.core.app.ActivityCompat
import com.pelvovik.core.android.R

class LocationPermissionRequestActivity : SRBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_permission_request_location)
        this.appStatePolicy = AppStatePolicy.ALLOW

        findViewById<Button>(R.id.button).setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
    }

    override fun onBackPressed() {
        // Can not go back just choose something
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String?>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array gives null from firstOrNull, which counts as not granted and keeps
        // the screen open.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            finishWithOK()
        }
    }

    override fun checkState() {
        // Skips the base state check
    }

}
