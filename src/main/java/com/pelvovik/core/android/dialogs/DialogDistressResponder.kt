/*
 * Shows one distress to its responder: the constructor wires the back and forward buttons, and
 * setDistressItem fills the names, ETA, both addresses, status, button labels and the distressee
 * photo from a Distress. Callers assign the three action lambdas, which are read at click time, so
 * they can be set before or after setDistressItem.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.extensions.rightButtonLabelFor
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone

import de.hdodenhof.circleimageview.CircleImageView

class DialogDistressResponder(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_distress_distresser) {
    private var distress: Distress? = null

    var backwardAction : () -> Unit = {}
    var forwardsAction: () -> Unit = {}
    var onDistresseeClicked: () -> Unit = {}

    init {
        // The listeners call whatever lambda the property holds at click time, so reassigning
        // backwardAction or forwardsAction later takes effect without rewiring.
        view.findViewById<Button>(R.id.backwardButton).setOnClickListener { backwardAction() }
        view.findViewById<Button>(R.id.forwardsButton).setOnClickListener { forwardsAction() }
    }

    @Throws(Exception::class)
    fun setDistressItem(distress: Distress) {
        // The item is stored before the null checks below, so it stays set even when one of them
        // throws.
        this.distress = distress

        val distressee = distress.distressee ?: throw Exception("Null distressee in distresser distress dialog.")
        val responder = distress.responder ?: throw Exception("Null distresser in distresser distress dialog.")

        view.childTextViewsWithTag("distresseeName").setText(distressee.general?.displayName)

        view.childTextViewsWithTag("distanceTime").setText(distress.displayEta())

        view.childTextViewsWithTag("distresserAddress").setText(responder.operational?.location?.addressOrLatLng())

        view.childTextViewsWithTag("distresseeAddress").setText(distressee.operational?.location?.addressOrLatLng())

        // A missing status is shown as NEW, which also picks the NEW forward label and the
        // two-button layout.
        val currentStatus = distress.currentStatus?:Distress.Status.NEW
        view.findViewById<TextView>(R.id.stateTextView).text = getString(currentStatus.stringResource())

        view.findViewById<Button>(R.id.backwardButton).text = context.getString(R.string.back_action)
        view.findViewById<Button>(R.id.forwardsButton).text = getString(currentStatus.rightButtonLabelFor())

        // Only IN_PROGRESS_EN_ROUTE gets a single button: the back button is gone and views tagged
        // oneButtonOnly appear; every other status shows both buttons and hides those views.
        val twoButtons = currentStatus != Distress.Status.IN_PROGRESS_EN_ROUTE
        view.findViewById<Button>(R.id.backwardButton).visibleOrGone(twoButtons)
        view.childrenWithTag("oneButtonOnly").forEach { it.visibleOrGone(!twoButtons) }

        view.findViewById<CircleImageView>(R.id.distresseeImageView).also {
            glideBind(it, distressee.general?.photoUrl)
        }.setOnClickListener {
            onDistresseeClicked()
        }
    }

}
