/*
 * Binds one service event to a picker row view. It marks the row selected when the event is
 * already among the shared choices' chosen items, then fills the title, subtext and circular icon
 * using the choices' adapters.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone

import de.hdodenhof.circleimageview.CircleImageView

internal class ChoiceItemBinder(
    val choices: PickItemActivity.WithChoices<StaticData.ServiceEvent>,
    val activity: IncidentReportLiteActivity
) : (StaticData.ServiceEvent, View) -> Unit {

    override fun invoke(item: StaticData.ServiceEvent, view: View) {
        // This is set on every bind, so the row's highlight follows the current chosen set.
        view.findViewById<LinearLayout>(R.id.container).isSelected = item in choices.chosen
        view.findViewById<TextView>(R.id.textView).text = choices.adapter(item)
        view.findViewById<TextView>(R.id.subTextView).setTextOrGone(choices.subTextAdapter(item))

        // Visibility is set back to VISIBLE on every bind, whatever it was before.
        view.findViewById<CircleImageView>(R.id.imageView).visibility = View.VISIBLE
        view.findViewById<CircleImageView>(R.id.imageView).glideBind(item.icon, activity, R.drawable.placeholder_image)
    }
}
