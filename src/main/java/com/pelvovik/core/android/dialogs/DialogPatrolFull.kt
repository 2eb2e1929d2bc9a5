/*
 * Fills a patrol summary dialog from a Patrol object: assigning patrol pushes the definition's
 * title, status, image, client and site into the layout, then either fills or clears the patroller
 * section. Every view update happens inside the property setter, so the dialog shows only what was
 * last assigned. The abort button forwards to the replaceable abortClicked callback, and
 * setButtons shows or hides the views tagged "buttonOnly".
 */
package com.pelvovik.core.android.dialogs

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.view.View
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.view.PatrolStatusIndicator
import de.hdodenhof.circleimageview.CircleImageView

class DialogPatrolFull(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_patrol_full) {


    /**
     * Starts as an empty Patrol; the views are only filled once a value is assigned, because the
     * initial value does not run the setter.
     */
    var patrol = Patrol()
        set(value) {
            field = value

            // Uses plain let rather than ?.let, so this block runs even when patrolDefinition is
            // null; every access inside is null-safe for that reason.
            value.patrolDefinition.let { patrolDefinition ->

                var title = value.patrolDefinition?.definitionName ?: ""

                // A non-blank name gets a dash prefix before being put into the label format, e.g.
                // "North" becomes "- North"; an empty name is passed through as "".
                if (!title.isNullOrBlank()) {
                    title = "- $title"
                }

                view.findViewById<TextView>(R.id.titleTextView).text = context.getString(R.string.patrol_label_label, title)

                view.findViewById<TextView>(R.id.statusTextView).text = getString(value.statusStringResource())
                glideBind(view.findViewById<ImageView>(R.id.patrolImageView), patrolDefinition?.imageUrl)

                view.findViewById<TextView>(R.id.primaryTextView).text = patrolDefinition?.businessClient?.name
                // Falls back to the unknown label when there is no site; the multisite check below
                // can still overwrite this text.
                view.findViewById<TextView>(R.id.secondaryTextView).text = patrolDefinition?.site?.name ?: getString(R.string.unknown_label)

                if (patrolDefinition?.isMultiSite == true) {
                    view.findViewById<TextView>(R.id.secondaryTextView).text = getString(R.string.service_patrol_multisite)
                }

                // The indicator receives the whole Patrol, not only its definition.
                view.findViewById<PatrolStatusIndicator>(R.id.patrolStatusIndicator).setPatrol(value)
            }

            // Patroller fields are only filled when both patroller and general exist; otherwise
            // they are cleared.
            if (value.patroller?.general == null) {
                view.findViewById<TextView>(R.id.nameTextView).text = ""
                view.findViewById<TextView>(R.id.companyNameTextView).text = ""
                view.findViewById<TextView>(R.id.languagesTextView).text = ""
                glideBind(view.findViewById<CircleImageView>(R.id.thumbnailImageView), null)
                view.findViewById<TextView>(R.id.distanceTimeTextView).text = null
                view.findViewById<TextView>(R.id.distanceTimeTextView).visibleOrGone(false)
            }
            // Runs after the clearing branch above, so a patroller that has general data refills
            // the fields that would otherwise stay blank.
            value.patroller?.let { patroller ->

                patroller.general?.let { general ->

                    val details = patroller.details
                    val operational = patroller.operational

                    // mapNotNull drops codes for which StaticData returns no name, so unknown
                    // language codes simply vanish from the joined list.
                    val languages = details?.languages?.mapNotNull {
                        StaticData.instance.getLanguageNameFromCode(it)
                    }

                    view.findViewById<TextView>(R.id.nameTextView).text = general.displayName
                    view.findViewById<TextView>(R.id.companyNameTextView).text = general.securityCompanyName
                    view.findViewById<TextView>(R.id.languagesTextView).text = commaJoin(languages)
                    glideBind(view.findViewById<CircleImageView>(R.id.thumbnailImageView), general.photoUrl)

                    // Uses 5 stars when details or rating is missing.
                    Rater.setStars(context, view.findViewById(R.id.ratingBar), details?.rating ?: 5)
                    view.findViewById<View>(R.id.ratingBar).visibleOrGone(false)

                    // Distance is measured from the patroller's operational location to the
                    // device's own point; the resulting text may be null.
                    val distance = distanceBetween(operational?.location?.point, LocationManager.getInstance().myPoint)

                    view.findViewById<TextView>(R.id.distanceTimeTextView).text = distance
                    // The distance row is shown only when a distance text was produced.
                    view.findViewById<TextView>(R.id.distanceTimeTextView).visibleOrGone(distance != null)
                }
            }
        }

    init {
        // The click reads abortClicked when it happens, so the callback can be assigned after the
        // dialog is built.
        view.findViewById<Button>(R.id.abortButton).setOnClickListener { abortClicked(this) }
    }

    /**
     * Toggles every child view tagged "buttonOnly" together.
     */
    fun setButtons(how: Boolean) {
        view.childrenWithTag("buttonOnly").visibleOrGone(how)
    }

    var abortClicked: (DialogPatrolFull) -> Unit = {}
}
