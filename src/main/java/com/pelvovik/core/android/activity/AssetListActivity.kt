/*
 * Shows the asset list fragment limited to the user's own assets, with the fragment's back button
 * made visible and wired to normal back navigation.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AssetsFragment

class AssetListActivity : SRBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_list)
        val assetsFragment = supportFragmentManager.findFragmentById(
            R.id.fragment
        ) as AssetsFragment
        assetsFragment.justMine = true
        // The fragment comes from the layout, so its view exists once setContentView returns;
        // otherwise this non-null assertion throws.
        val backButton = assetsFragment.view!!.findViewById<ImageButton>(R.id.backButton)
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener {
            onBackPressed()
        }
    }
}
