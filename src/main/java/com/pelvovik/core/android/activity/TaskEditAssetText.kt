/*
 * Callback that writes the asset's name into the task edit screen's asset text view, using
 * setTextOrGone.
 */
package com.pelvovik.core.android.activity

import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.util.setTextOrGone

class TaskEditAssetText(private val activity: TaskEditActivity) : (Asset) -> Unit {
    override fun invoke(asset: Asset) {
        activity.findViewById<TextView>(R.id.assetTextView).setTextOrGone(asset.name)
    }
}
