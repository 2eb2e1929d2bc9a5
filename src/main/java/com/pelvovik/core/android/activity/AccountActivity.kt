/*
 * Hosts AccountFragment from its layout and turns on the fragment's own back button to close this
 * screen.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AccountFragment

class AccountActivity : SRBaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val fragment = supportFragmentManager.findFragmentById(R.id.fragment) as AccountFragment

        // Relies on the fragment's view already existing after setContentView; the !! throws if it
        // does not.
        fragment.view!!.findViewById<ImageButton>(R.id.backButton).apply {
            visibility = View.VISIBLE

            setOnClickListener {
                onBackPressed()
            }
        }
    }
}
