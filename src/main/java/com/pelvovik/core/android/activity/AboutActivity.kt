/*
 * Sets up a static about screen: back navigation, links to the privacy policy and terms pages, the
 * app version, a contact-by-email share, and a hidden tap counter on the title. Everything is
 * wired once in onCreate, and only the tap counter keeps state between clicks.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone

class AboutActivity : SRBaseActivity() {

    /**
     * Counts down the remaining title taps; it is per activity instance, so it starts again at 10
     * whenever the screen is recreated.
     */
    private var counter = 10

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        appStatePolicy = AppStatePolicy.ALLOW

        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<LinearLayout>(R.id.privacyPolicyView).setOnClickListener {
            showPrivacyPolicy()
        }

        findViewById<LinearLayout>(R.id.termsConditionsView).setOnClickListener {
            showTermsConditions()
        }

        // Strips the "v. " prefix, so "v. 1.2" is shown as "1.2".
        val version = BaseApplication.instance.getVersion().replace("v. ", "")
        findViewById<TextView>(R.id.versionTextView).text = version

        // Clears the environment label and hides every view tagged "environmentOnly" under the
        // scroll view, so no environment details appear here.
        findViewById<TextView>(R.id.environmentTextView).text = null
        findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("environmentOnly").visibleOrGone(false)

        findViewById<Button>(R.id.contactButton).apply {
            setOnClickListener {
                val title = getString(R.string.label_share_with)
                val subject = getString(R.string.label_subject)
                val text = getString(R.string.label_text)
                val email = getString(R.string.label_contact_email)
                // Builds a plain-text send intent; EXTRA_EMAIL takes a String array, hence the
                // one-element array, and the chooser lets the user pick any app that can send it.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, text)
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
                startActivity(Intent.createChooser(intent, title))
            }
        }

        // Tapping the title ten times shows the build identifiers
        findViewById<TextView>(R.id.titleTextView).setOnClickListener {
            // The toast fires only when the count is exactly 0; later taps push it below zero, so
            // it appears once per instance.
            counter -= 1
            if (counter == 0) {
                Toast.makeText(this, "14e5a8 f70d70", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Both link handlers pass this activity as the context WebViewActivity starts from.
     */
    private fun showPrivacyPolicy() {
        val context = this
        WebViewActivity.withPrivacyPolicyFrom(context)
    }

    private fun showTermsConditions() {
        val context = this
        WebViewActivity.withTermsAndConditionsFrom(context)
    }
}
