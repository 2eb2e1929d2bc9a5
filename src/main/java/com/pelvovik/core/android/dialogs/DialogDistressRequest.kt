/*
 * Shows an incoming distress request. Assigning distress fills the name, address, distance, photo
 * and icon of the distressee and decides whether the emergency-response-only views are visible.
 * setAssigned and setOperator relabel the decline and accept buttons, whose taps call replaceable
 * lambdas.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView

class DialogDistressRequest(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_distress_request) {

    var negativeAction: (dialog: DialogDistressRequest) -> Unit = {}

    var positiveAction: (dialog: DialogDistressRequest) -> Unit = {}

    init {
        view.findViewById<Button>(R.id.declineButton).setOnClickListener {
            negativeAction(this)
        }
        view.findViewById<Button>(R.id.acceptButton).setOnClickListener {
            positiveAction(this)
        }
        // The passive-only views are hidden once at construction, and nothing else in this class
        // shows them again.
        view.childrenWithTag("passiveOnly").forEach { it.visibleOrGone(false) }
    }

    /**
     * The setter redraws the whole view each time. It stores the value before the null check, so a
     * missing distressee throws after the field has changed.
     */
    var distress: Distress = Distress()
        set(value) {
            field = value
            val sResponder = value.distressee ?: throw Exception("Null distressee in distress request.")
            view.findViewById<TextView>(R.id.nameTextView).setText(sResponder.general?.displayName)
            view.findViewById<TextView>(R.id.addressTextView).setText(sResponder.operational?.location?.addressOrLatLng())
            // The distance view is hidden when no text can be produced, for example when the
            // distressee has no location point.
            val text = distanceBetween(sResponder.operational?.location?.point, LocationManager.getInstance().myPoint)
            view.findViewById<TextView>(R.id.distanceTimeTextView).setText(text)
            view.findViewById<TextView>(R.id.distanceTimeTextView).visibleOrGone(text != null)

            val image: ImageView = view.findViewById<CircleImageView>(R.id.imageView)
            glideBind(image, sResponder.general?.photoUrl)
            view.findViewById<ImageView>(R.id.userIconImageView).setImageResource(sResponder.mapIconImageResource(false, true))
            // If no user is stored, the emergency-response-only views are hidden.
            val isResponder = PersistenceServices.getInstance().user?.hasEmergencyResponse() ?: false
            view.childrenWithTag("emergencyResponseOnly").visibleOrGone(isResponder)
        }

    /**
     * Passing false changes nothing, so labels set earlier by a true call stay in place.
     */
    fun setAssigned(how: Boolean) {
        if (how) {
            view.findViewById<Button>(R.id.declineButton).setText(context.getString(R.string.action_deny))
            view.findViewById<Button>(R.id.acceptButton).setText(context.getString(R.string.confirm_action))
        }
    }

    /**
     * An operator always sees the emergency-response-only views, but setting distress afterwards
     * hides them again unless the user has emergency response, so call this after setting
     * distress.
     */
    fun setOperator(how: Boolean) {
        if (how) {
            view.findViewById<Button>(R.id.declineButton).setText(getString(R.string.abort_action))
            view.findViewById<Button>(R.id.acceptButton).setText(getString(R.string.assign_action))
            view.childrenWithTag("emergencyResponseOnly").visibleOrGone(true)
        }
    }
}
