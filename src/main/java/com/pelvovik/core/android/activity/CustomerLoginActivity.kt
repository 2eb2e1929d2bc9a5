/*
 * Extends LoginActivity to show the back button and a terms line whose two link spans open the
 * terms and conditions or the privacy policy in WebViewActivity. Sign-up is shown and wired to
 * RegisterUserActivity only when the app is App.TASKER. Each creation sets
 * FirstTimeLoginActivity.loginScreenSeen, and an "email" extra passes that address on to
 * VerifyEmailActivity.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.setCustomerLinkSpan
import com.pelvovik.core.android.util.visibleOrGone

class CustomerLoginActivity : LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        findViewById<View>(R.id.backButtonView).visibleOrGone(true)
        val termsButton = findViewById<TextView>(R.id.termsButton)
        termsButton.visibleOrGone(true)

        // Each link is a label paired with a click handler; setCustomerLinkSpan takes both pairs.
        val termsAndConditions = getString(R.string.legal_terms_and_conditions_label).let { tasksTermsLabel ->
            tasksTermsLabel to { _: View -> WebViewActivity.withTermsAndConditionsFrom(this) }
        }

        val privacyPolicy = getString(R.string.privacy_policy_title).let {
            it to { _: View -> WebViewActivity.withPrivacyPolicyFrom(this) }
        }

        termsButton.setCustomerLinkSpan(termsAndConditions, privacyPolicy)

        if (BaseApplication.instance.app == App.TASKER) {
            val signUpButton = findViewById<TextView>(R.id.signUpButton)
            signUpButton.visibleOrGone(true)
            signUpButton.setOnClickListener { startActivity(Intent(this, RegisterUserActivity::class.java)) }
        } else {
            findViewById<View>(R.id.signUpButton).visibleOrGone(false)
        }

        FirstTimeLoginActivity.loginScreenSeen = true

        if (intent.hasExtra("email")) {
            val email = intent.getStringExtra("email").orEmpty()
            // The launch goes through after(1), so it is deferred from onCreate instead of started
            // inside it; an extra holding null is passed on as an empty string.
            after(1) {
                VerifyEmailActivity.Builder(email).startFrom(this@CustomerLoginActivity)
            }
        }
    }

    override fun onBackPressed() {
        finish()
    }
}
