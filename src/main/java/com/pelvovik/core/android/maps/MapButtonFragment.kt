/*
 * Hosts the map's button layer: left and right buttons, a surface selector, a distress button with
 * an offline indicator, and a tintable overlay. Distress availability is worked out from the
 * stored user, the reachability check and the region's security company. That result picks the
 * distress icon, decides whether the button and offline indicator show, and gates distress clicks.
 * Reachability and security-company subscriptions set up in onViewCreated keep this current, and
 * onResume refreshes it. Reachability checks run only between onResume and onPause.
 */
package com.pelvovik.core.android.maps

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.CallActivity
import com.pelvovik.core.android.activity.DistressStartActivity
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.ReachabilityManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.AlwaysImageButton

open class MapButtonFragment : MapAccordionFragment() {

    /**
     * Looked up on every access through requireView, so reading these before the view exists or
     * after it is destroyed throws.
     */
    val leftButton: AlwaysImageButton
        get() = requireView().findViewById(R.id.leftButton)

    val rightButton: AlwaysImageButton
        get() = requireView().findViewById(R.id.rightButton)

    val surfaceSelector: ImageButton
        get() = requireView().findViewById(R.id.surfaceSelectorButton)

    private val reachabilityManager = ReachabilityManager.getInstance()

    /**
     * Invoked at the end of onViewCreated, after subscriptions and click listeners are set, so an
     * owner assigned before creation can adjust the buttons on a ready view; the default does
     * nothing.
     */
    var onViewCreated: (MapButtonFragment) -> Unit = {  }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map_button, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every reachability change re-runs updateDistressButton, so the icon and offline
        // indicator follow connectivity while the view lives.
        reachabilityManager.reachableObservable.subscribeUI { updateDistressButton() }.untilDestroy()

        // Only the distress button's visibility is refreshed here, not its icon or the offline
        // indicator, and the inDistress flag is not consulted.
        RegionManager.getInstance().securityCompanyUpdated.subscribeUI {
            val availability = getDistressAvailability()
            val icon = requireView().findViewById<ImageView>(R.id.distressButton)
            icon.visibleOrGone(RegionManager.getInstance().securityCompanyHasEmergency() && availability == DistressAvailability.AVAILABLE)
        }.untilDestroy()

        requireView().findViewById<ImageView>(R.id.distressButton).setOnClickListener { handleDistressClick() }
        requireView().findViewById<AlwaysImageButton>(R.id.rightButton).setOnClickListener { handleRightClick() }

        onViewCreated(this)
    }

    override fun onResume() {
        super.onResume()

        // Shadows copy their buttons' visibility as it is at resume, so later visibility changes
        // leave the shadows as they were until the next resume.
        requireView().findViewById<View>(R.id.leftButtonShadow).visibleOrGone(leftButton.isVisible)
        requireView().findViewById<View>(R.id.rightButtonShadow).visibleOrGone(rightButton.isVisible)

        updateDistressButton()
        updateRightButton()

        // Checks start here and stop in onPause, so reachability updates arrive only while the
        // fragment is resumed.
        reachabilityManager.startChecks()
    }

    override fun onPause() {
        super.onPause()

        reachabilityManager.stopChecks()
    }

    /**
     * True shows the overlay; false makes it gone, so it takes no layout space.
     */
    fun showOverlay(how: Boolean) {
        requireView().findViewById<View>(R.id.overlayView).visibleOrGone(how)
    }

    fun setOverlayTint(@ColorRes id: Int) {
        // When the fragment is detached this returns without changing the overlay background.
        val context  = this.activity ?: return
        requireView().findViewById<View>(R.id.overlayView).background = ColorDrawable(ContextCompat.getColor(context, id))
    }

    open fun updateRightButton() {
        val rightButton = requireView().findViewById<AlwaysImageButton>(R.id.rightButton)
        // The enabled state records whether the stored user has a security company;
        // handleRightClick reads it back to choose between calling and explaining.
        val hasSecurityCompanyId = PersistenceServices.getInstance().user?.general?.securityCompanyId != null
        rightButton.isEnabled = hasSecurityCompanyId
    }

    open fun handleRightClick() {
        val rightButton = requireView().findViewById<AlwaysImageButton>(R.id.rightButton)

        // An enabled button starts CallActivity and returns with no snack bar; otherwise a missing
        // user gets the log-in message and any other user gets the unavailable message.
        val message = when {
            rightButton.isEnabled -> {
                activity?.let { CallActivity.Builder().startFrom(it) }
                return
            }
            PersistenceServices.getInstance().user == null -> getString(R.string.label_log_in_to_access_service)
            else -> getString(R.string.service_unavailable_label)
        }

        showSnackBar(message)
    }

    /**
     * While true, updateDistressButton only hides the offline indicator and leaves the icon set by
     * setInDistress(true) in place.
     */
    private var inDistress = false
    fun setInDistress(how: Boolean) {
        inDistress = how

        if (how) {
            requireView().findViewById<ImageView>(R.id.distressButton).setImageResource(com.pelvovik.core.android.R.drawable.icon_distress_in)
            requireView().findViewById<ImageView>(R.id.distressButton).isEnabled = false

            // Without an activity the in-distress icon stays, but the side buttons keep their
            // normal tints.
            val context = this.activity ?: return
            val tint = ResourcesCompat.getColorStateList(resources, R.color.button_background_inverted, null)
            val iconTint = ContextCompat.getColor(context, R.color.button_foreground_inverted)

            leftButton.backgroundTintList = tint
            leftButton.setColorFilter(iconTint)

            rightButton.backgroundTintList = tint
            rightButton.setColorFilter(iconTint)
        }
    }

    private enum class DistressAvailability {
        /**
         * Values are listed in the order getDistressAvailability tests them.
         */
        USER_NULL, USER_INCOMPLETE, SECURITY_COMPANY_NULL, UNREACHABLE, AVAILABLE;

        fun message(): String? {
            // Strings come from the visible activity when there is one, otherwise from the
            // application instance.
            val context = ActivityManager.getInstance().visibleActivity ?: BaseApplication.instance
            return when (this) {
                USER_NULL -> context.getString(R.string.label_log_in_to_access_service)
                USER_INCOMPLETE -> context.getString(R.string.complete_you_profile_to_access_service_label)
                SECURITY_COMPANY_NULL -> context.getString(R.string.service_unavailable_label)
                UNREACHABLE -> context.getString(R.string.connection_offline_label)
                AVAILABLE -> null
            }
        }
    }

    /**
     * Checks run in order and the first one that fails wins. A customer with an unverified phone,
     * no security company and no connection gets USER_INCOMPLETE. Users who are not customers or
     * clients skip the phone check.
     */
    private fun getDistressAvailability(): DistressAvailability {
        val user = PersistenceServices.getInstance().user ?: return DistressAvailability.USER_NULL

        return when {
            user.isCustomerOrClient && !user.hasVerifiedPhone() -> DistressAvailability.USER_INCOMPLETE
            user.general?.securityCompanyId == null -> DistressAvailability.SECURITY_COMPANY_NULL
            !reachabilityManager.reachable -> DistressAvailability.UNREACHABLE
            else -> DistressAvailability.AVAILABLE
        }
    }

    private fun handleDistressClick() {
        val message = getDistressAvailability().message()
        if (message != null) {
            showSnackBar(message)
            return
        }

        // Reached only when availability is AVAILABLE, since every other value has a message.
        startActivity(Intent(activity, DistressStartActivity::class.java))
    }

    private fun updateDistressButton() {

        if (inDistress) {
            requireView().findViewById<ImageView>(R.id.wifiImageView).visibleOrGone(false)
            return
        }

        val available = getDistressAvailability()

        // Login is checked apart from the stored user being present, so AVAILABLE with isLoggedIn
        // false still gets the off icon.
        val isLoggedIn = PersistenceServices.getInstance().isLoggedIn
        val icon = if (available == DistressAvailability.AVAILABLE && isLoggedIn) {
            R.drawable.icon_distress_on
        } else {
            R.drawable.icon_distress_off
        }

        requireView().findViewById<ImageView>(R.id.distressButton).setImageResource(icon)

        val securityCompanyHasEmergency =  RegionManager.getInstance().securityCompanyHasEmergency()
        // The button is gone for every availability except AVAILABLE, so the off icon shows only
        // for an available but not logged-in user.
        requireView().findViewById<ImageView>(R.id.distressButton).visibleOrGone(securityCompanyHasEmergency && available == DistressAvailability.AVAILABLE)
        // UNREACHABLE means every earlier check passed, so the offline indicator appears only when
        // connectivity is the sole obstacle and the company offers emergency service.
        requireView().findViewById<ImageView>(R.id.wifiImageView).visibleOrGone(available == DistressAvailability.UNREACHABLE && securityCompanyHasEmergency)
    }
}
