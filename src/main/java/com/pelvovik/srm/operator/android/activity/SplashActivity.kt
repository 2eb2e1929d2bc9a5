/*
 * Logs its start, opens MainActivity straight away and finishes itself, so back navigation from
 * MainActivity does not return here.
 */
package com.pelvovik.srm.operator.android.activity

import android.content.Intent
import android.os.Bundle
import com.pelvovik.core.android.activity.SRBaseActivity
import java.util.Date

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW
        log("onCreate called")
        log("Activity started on " + Date())

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

}
