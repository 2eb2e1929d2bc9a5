/*
 * Fills a user-detail dialog from a User and, optionally, an active Distress. It shows or hides
 * tagged groups of views according to the user's roles, and it wires the two buttons to callbacks
 * that can be replaced. setUser must run first: it stores the user that setIcon reads, and it sets
 * the button listeners and distance line that setDistress later overrides. setDistress redraws the
 * icon with the distress flag and hides the rating bar. For an en-route distress it also collapses
 * the dialog to a single button. setDistresserMode toggles the "distresser" group independently of
 * the other calls.
 */
package com.pelvovik.core.android.dialogs

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.model.extensions.rightButtonLabelFor
import com.pelvovik.core.android.model.extensions.roleDescription
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.util.childTextViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.setText
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView

class DialogUser(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_user) {
    /**
     * Holds an empty User until setUser runs; setIcon reads this field, so calling setDistress
     * before setUser draws the icon for that empty user.
     */
    private var user: User = User()
    private var distress: Distress? = null
    /**
     * The click listeners call these properties when clicked, not when attached, so a lambda
     * assigned after setUser still takes effect.
     */
    var backwardAction: () -> Unit = {}
    var forwardsAction: () -> Unit = {}

    fun setUser(user: User) {
        this.user = user
        // A missing general, details or operational section throws before any view is touched, but
        // only after this.user has already been replaced.
        val general = user.general ?: throw Exception("No general.")
        val details = user.details ?: throw Exception("No details.")
        val operational = user.operational ?: throw Exception("No operational.")
        // Language codes that StaticData cannot name are dropped by mapNotNull, while a null code
        // list stays null and goes to commaJoin as is.
        val languages: List<String>? = details.languages?.mapNotNull { StaticData.instance.getLanguageNameFromCode(it) }
        val preferredLanguages: List<String>? = details.preferredLanguages?.mapNotNull { StaticData.instance.getLanguageNameFromCode(it) }
        val services = user.services
        val verifications: User.Details.Verifications? = details.verifications
        val hasCustomerProfile = user.isCustomerOrClient
        val hasDriverProfile = user.hasTransport()
        // Both flags use the same role test, so whenever either is true the other is too, and the
        // divider group shows with them.
        val hasQualifications = user.isResponder || user.isGuard || user.isCleaner
        val hasServices = user.isResponder || user.isGuard || user.isCleaner
        view.childrenWithTag("customer").visibleOrGone(hasCustomerProfile)
        view.childrenWithTag("whenQualificationsAndServices").visibleOrGone(hasQualifications || hasServices)
        view.childrenWithTag("qualifications").visibleOrGone(hasQualifications)
        view.childrenWithTag("services").visibleOrGone(hasServices)
        view.childrenWithTag("dividerQualificationsAndServices").visibleOrGone(hasQualifications && hasServices)
        view.childrenWithTag("driver").visibleOrGone(hasDriverProfile)

        view.findViewById<TextView>(R.id.titleTextView).text = user.roleDescription(context)
        // A null result hides the distance line rather than leaving an empty text view.
        val distanceTimeString = distanceBetween(operational.location?.point, LocationManager.getInstance().myPoint)
        view.findViewById<TextView>(R.id.distanceTimeTextView).text = distanceTimeString
        view.findViewById<TextView>(R.id.distanceTimeTextView).visibleOrGone(distanceTimeString != null)
        setIcon()
        view.findViewById<TextView>(R.id.addressTextView).text = operational.location?.addressOrLatLng()
        view.findViewById<TextView>(R.id.nameTextView).text = general.displayName
        view.findViewById<TextView>(R.id.companyNameTextView).text = general.securityCompanyName
        view.findViewById<TextView>(R.id.languagesTextView).text = commaJoin(languages)
        glideBind(view.findViewById<CircleImageView>(R.id.thumbnailImageView), general.photoUrl)
        // A user with no rating is drawn with five stars.
        Rater.setStars(context, view.findViewById(R.id.ratingBar), details.rating ?: 5)
        if (hasDriverProfile) {
            // Only the user's services that appear in transportServices are listed as trip types.
            val tripTypes = services.filter { User.Details.Service.transportServices.contains(it) }
            view.findViewById<TextView>(R.id.tripTypeTextView).text = commaJoin(tripTypes)
            // The label is built from the vehicle's name and asset id; without a vehicle it shows
            // "-".
            val vehicleTypeName = user.vehicle?.let { context.getString(R.string.vehicle_type_value, it.name, it.assetId) } ?: "-"
            view.findViewById<TextView>(R.id.vehicleTypeTextView).text = vehicleTypeName
        }
        if (hasQualifications) {
            view.findViewById<ImageView>(R.id.imageViewQualificationCar).visibleOrGone(user.canDrive())
            view.findViewById<ImageView>(R.id.imageViewQualificationGun).visibleOrGone(user.canHandleFirearm())
            view.findViewById<ImageView>(R.id.imageViewQualificationDog).visibleOrGone(user.canHandleCanine())
        }
        if (hasServices) {
            view.findViewById<ImageView>(R.id.imageViewServiceTransport).visibleOrGone(hasDriverProfile)
            view.findViewById<ImageView>(R.id.imageViewServiceSitePatrol).visibleOrGone(user.hasSitePatrols())
            view.findViewById<ImageView>(R.id.imageViewServiceMobilePatrol).visibleOrGone(user.hasMobilePatrols())
            view.findViewById<ImageView>(R.id.imageViewServiceEmergency).visibleOrGone(user.hasEmergencyResponse())
            view.findViewById<ImageView>(R.id.imageViewServiceCrowdManagement).visibleOrGone(user.hasCrowdControl())
            view.findViewById<ImageView>(R.id.imageViewServiceVisitorManagement).visibleOrGone(user.hasVisitorManagement())
        }
        if (hasCustomerProfile) {
            view.findViewById<ImageView>(R.id.verifiedEmailImageView).visibleOrGone(verifications?.emailVerified == true)
            view.findViewById<ImageView>(R.id.verifiedPhoneImageView).visibleOrGone(verifications?.phoneVerified == true)
            view.findViewById<ImageView>(R.id.verifiedPhotoImageView).visibleOrGone(verifications?.idVerified == true)
            view.findViewById<TextView>(R.id.preferredLanguageTextView).text = commaJoin(preferredLanguages)
        }
        // Each listener calls the current action property, so callers set behaviour through
        // backwardAction and forwardsAction rather than through the buttons.
        view.findViewById<Button>(R.id.backwardButton).setOnClickListener { backwardAction() }
        view.findViewById<Button>(R.id.forwardsButton).setOnClickListener { forwardsAction() }
    }

    private fun setIcon() {
        val hasActiveDistress = distress != null
        val resourceId = user.mapIconImageResource(false, hasActiveDistress)
        view.findViewById<ImageView>(R.id.iconImageView).setImageResource(resourceId)
    }

    fun setDistress(distress: Distress?) {
        this.distress = distress
        setIcon()
        // The rating bar and state text are reset on every call, including null, so a later
        // setUser or setDistress must restore them if they are needed.
        view.findViewById<View>(R.id.ratingBar).visibleOrGone(false)
        view.findViewById<TextView>(R.id.stateTextView).text = null
        view.childrenWithTag("distress").visibleOrGone(distress != null)
        // A null distress only hides the "distress" group, so button labels and visibility left by
        // an earlier distress stay as they were.
        if (distress == null) return
        // A distress with no current status is treated as NEW.
        val state = distress.currentStatus ?: Distress.Status.NEW
        view.findViewById<TextView>(R.id.stateTextView).text = getString(state.stringResource())
        // Replaces the user distance text from setUser with the distress ETA in every view tagged
        // "distanceTime".
        view.childTextViewsWithTag("distanceTime").setText(distress.displayEta())
        // Example: for IN_PROGRESS_EN_ROUTE the back button is emptied and hidden and the
        // "oneButtonOnly" views are shown, whereas for NEW the button reads back_action and those
        // views are hidden.
        val isInProgress = state == Distress.Status.IN_PROGRESS_EN_ROUTE
        view.findViewById<Button>(R.id.backwardButton).text = if (!isInProgress) context.getString(R.string.back_action) else null
        view.findViewById<Button>(R.id.backwardButton).visibleOrGone(!isInProgress)
        for (child in view.childrenWithTag("oneButtonOnly")) {
            child.visibleOrGone(isInProgress)
        }
        // The forward button's label depends on the status, so each state offers its own next
        // action.
        view.findViewById<Button>(R.id.forwardsButton).text = getString(state.rightButtonLabelFor())
    }

    /**
     * Passing true shows every view tagged "distresser" and false hides them; this does not depend
     * on the user or distress fields.
     */
    fun setDistresserMode(how: Boolean) {
        for (child in view.childrenWithTag("distresser")) {
            child.visibleOrGone(how)
        }
    }
}
