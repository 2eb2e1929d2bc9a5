package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import com.pelvovik.core.android.R

/**
 * Stand-in for the payment details screen. Payment details are kept by a billing service that
 * this build does not include, so the screen only says that they are not available here.
 */
class PaymentDetailsActivity : SRBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_details)

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { onBackPressed() }
    }

    companion object {
        fun startFrom(activity: Activity) {
            activity.startActivity(Intent(activity, PaymentDetailsActivity::class.java))
        }
    }
}
