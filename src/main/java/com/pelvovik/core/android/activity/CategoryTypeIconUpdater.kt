/*
 * Callback run for a picked service event: it stores the event as the category type, then may load
 * the event's icon into the held image view.
 */
package com.pelvovik.core.android.activity

import android.widget.ImageView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.util.glideBind

internal class CategoryTypeIconUpdater(
    val runActivity: IncidentReportLiteActivity,
    val imageView: ImageView,
    val activity: IncidentReportLiteActivity
) :
    (StaticData.ServiceEvent) -> Unit {

    override fun invoke(item: StaticData.ServiceEvent) {

        runActivity.setCategoryType(item)

        // Items missing from incidents (index -1) or at indexes 0 to 3 skip the icon load.
        if (runActivity.incidents.indexOf(item) >= 4) {
            imageView.glideBind(
                item.icon,
                activity,
                R.drawable.placeholder_image
            )
        }
    }
}
