/*
 * Shows the phone registration layout with the app-state policy set to ALLOW, back presses ignored
 * and checkState doing nothing.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle

import com.pelvovik.core.android.R

class PhoneRegisterActivity : SRBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_phone_register)

        appStatePolicy = AppStatePolicy.ALLOW
    }

    override fun onBackPressed() {}

    override fun checkState() {}

}
