/*
 * Shows the asset's name in the task activity's asset text view through setTextOrGone, looking the
 * view up again on each call.
 */
package com.pelvovik.core.android.activity

import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.util.setTextOrGone

class AssetNameBinder(private val activity: TaskActivity): (Asset) -> Unit {
    override fun invoke(asset: Asset) {
        val assetTextView = activity.findViewById<TextView>(R.id.assetTextView)
        assetTextView.setTextOrGone(asset.name)
    }
}
