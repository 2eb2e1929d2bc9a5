/*
 * Shows a distress dialog that fills its tagged text and image views from a Distress entity and
 * wires the two photo groups to open a nested user dialog. The abort and assign buttons call
 * replaceable lambdas, and setOperator shows or hides the operator-only views.
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.util.childImageViewsWithTag
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone

class DialogDistress(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_distress) {

    private val distresserImageViews: List<ImageView> = view.childImageViewsWithTag("distresserPhoto")
    private val distresseeImageViews: List<ImageView> = view.childImageViewsWithTag("distresseePhoto")
    var distress: Distress = Distress()
        private set

    var assignAction: () -> Unit = {}

    var abortAction: () -> Unit = {}

    init {
        // The photo views are looked up by tag first and their tags are then cleared, so from here
        // on the two lists are the only handle to these views.
        distresserImageViews.forEach { it.tag = null }

        distresseeImageViews.forEach { it.tag = null }

        view.findViewById<Button>(R.id.abortButton).setOnClickListener {
            abortAction()
        }
        view.findViewById<Button>(R.id.assignButton).setOnClickListener {
            assignAction()
        }
    }

    /**
     * The entity is stored before the null checks, so a missing responder or distressee throws but
     * still leaves distress replaced.
     */
    fun setDistressItem(distressItem: Distress) {
        distress = distressItem
        // The "distresser" side is read from the responder field of the entity, not from a field
        // of that name.
        val distresser = distressItem.responder ?: throw Exception("Null distresser in distress dialog.")
        val distressee = distressItem.distressee ?: throw Exception("Null distressee in distress dialog.")

        view.childTextViewsWithTag("distanceTime").setText(distressItem.displayEta())
        view.childTextViewsWithTag("distresserAddress").setText(distresser.operational?.location?.addressOrLatLng())
        view.childTextViewsWithTag("distresseeAddress").setText(distressee.operational?.location?.addressOrLatLng())
        view.childTextViewsWithTag("distresserName").setText(distresser.general?.displayName)
        view.childTextViewsWithTag("distresseeName").setText(distressee.general?.displayName)
        view.childTextViewsWithTag("distresserOrganisation").setText(distresser.displayCompany())
        view.childTextViewsWithTag("distresseeOrganisation").setText(distressee.displayCompany())
        view.childImageViewsWithTag("distresserIcon").forEach { it.setImageResource(distresser.mapIconImageResource(false, true)) }
        view.childImageViewsWithTag("distresseeIcon").forEach { it.setImageResource(distressee.mapIconImageResource(false, true)) }
        // A distress with no current status is labelled as NEW.
        val state = distress.currentStatus ?: Distress.Status.NEW
        view.findViewById<TextView>(R.id.stateTextView).setText(getString(state.stringResource()))

        glideBind(distresserImageViews, distresser.general?.photoUrl)
        glideBind(distresseeImageViews, distressee.general?.photoUrl)

        // Each call puts new click listeners on the photos, and they capture this call's users, so
        // the listeners set by the previous item are dropped.
        distresserImageViews.forEach {
            it.setOnClickListener {
                viewUser(distresser)
            }
        }

        distresseeImageViews.forEach {
            it.setOnClickListener {
                viewUser(distressee)
            }
        }
    }

    /**
     * The nested dialog shares this dialog's closeAction and current distress, so closing from the
     * user view runs the same close handling.
     */
    private fun viewUser(user: User) {
        DialogUser(dialogArtist).also {
            it.setUser(user)
            it.setDistress(distress)
            it.closeAction = closeAction
        }.show()
    }

    fun setOperator(how: Boolean) {
        view.childrenWithTag("operatorOnly").visibleOrGone(how)
    }
}
