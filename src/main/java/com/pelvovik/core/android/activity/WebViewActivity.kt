/*
 * Shows a web page from a string-resource URL under a string-resource title, with back and close
 * buttons that both finish the activity. Callers start it through a Builder holding the two
 * resource ids, and onCreate reads them back from superBuilder, so the activity must be launched
 * that way.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.webkit.WebView
import android.widget.TextView
import com.pelvovik.core.android.R

class WebViewActivity : BuiltActivity() {
    companion object {
        /**
         * Each shortcut pairs one URL resource with one title resource and launches at once from
         * the given activity.
         */
        fun withTermsAndConditionsFrom(activity: Activity) {
            Builder(
                R.string.legal_terms_and_conditions_url,
                R.string.legal_terms_and_conditions_label
            ).startFrom(activity)
        }

        fun withPrivacyPolicyFrom(activity: Activity) {
            Builder(
                R.string.legal_data_protection_policy_url,
                R.string.privacy_policy_title
            ).startFrom(activity)
        }

        fun withCancellationPolicy(activity: Activity) {
            Builder(
                R.string.trip_cancellation_policy_url,
                R.string.cancellation_policy_title
            ).startFrom(activity)
        }
    }

    class Builder(var urlResId: Int, var titleResId: Int) : BuilderFor<WebViewActivity>(
        WebViewActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        appStatePolicy = AppStatePolicy.ALLOW

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.closeButton).setOnClickListener {
            finish()
        }

        /**
         * The cast needs the activity to have been started through this Builder, not through
         * another BuilderFor subclass.
         */
        val builder = superBuilder as Builder
        findViewById<TextView>(R.id.titleTextView).text = getString(builder.titleResId)
        findViewById<WebView>(R.id.webView).loadUrl(getString(builder.urlResId))
    }
}
