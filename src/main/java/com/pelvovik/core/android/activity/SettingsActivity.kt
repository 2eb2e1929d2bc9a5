/*
 * Shows the settings menu, where rows open the change-password screen, the privacy policy or the
 * terms and conditions. The privacy policy and the terms both open through WebViewActivity
 * helpers. The change-password row is hidden when the running app is CLEANER or TECHNICIAN.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.util.visibleOrGone

class SettingsActivity : SRBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<LinearLayout>(R.id.changePasswordView).setOnClickListener {
            navigateToChangePassword()
        }
        findViewById<LinearLayout>(R.id.privacyPolicyView).setOnClickListener {
            showPrivacyPolicy()
        }
        findViewById<LinearLayout>(R.id.termsConditionsView).setOnClickListener {
            showTermsConditions()
        }

        // This is true for both CLEANER and TECHNICIAN, so the change-password row is shown only
        // for other app values.
        val isCleanerApp = BaseApplication.instance.app == App.CLEANER ||
                BaseApplication.instance.app == App.TECHNICIAN
        findViewById<LinearLayout>(R.id.changePasswordView).visibleOrGone(!isCleanerApp)
    }

    private fun navigateToChangePassword() {
        // This is a plain explicit intent with no extras or flags, so the current screen stays on
        // the back stack.
        Intent(this, ChangePasswordActivity::class.java).run {
            startActivity(this)
        }
    }

    private fun showPrivacyPolicy() {
        WebViewActivity.withPrivacyPolicyFrom(this)
    }

    private fun showTermsConditions() {
        WebViewActivity.withTermsAndConditionsFrom(this)
    }

}
