/*
 * Shows the signed-in user's profile screen. onCreate decides row visibility and click handlers
 * once, from the persisted user, the app flags and which App variant is running, then calls
 * updateUser to fill in values and status icons. onResume fetches the profile from the network,
 * stores it through PersistenceServices and calls updateUser again, so every draw reads the
 * persisted user rather than the response itself. The site row is filled separately, and its sites
 * may arrive later, while name edits go through EditItemActivity and are persisted only after the
 * server accepts them.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.extensions.roleDescription
import com.pelvovik.core.android.model.network.ProfilePatchRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.childImageViewsWithTag
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * which is the one the Android framework uses to create an activity; without a subclass passing
 * values, these flags start at their defaults.
 */
class ProfileActivity(private var showApprovalStatus: Boolean = true, private var showStatus: Boolean = false, private var editable: Boolean = false,
                      private var identificationButtonOnClick: (ProfileActivity) -> Unit = {}, private var loadIdentificationValueText: (ProfileActivity) -> Unit = {},
                      private var showIdentificationButton: Boolean = false) : SRBaseActivity() {

    // These service singletons are fetched once when the activity is constructed and shared by
    // every method below.
    private val persistenceServices = PersistenceServices.getInstance()
    private val networkServices = NetworkServices.getInstance()
    private val baseApplication = BaseApplication.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // editable and showStatus are replaced only when a user is persisted; with no user they
        // keep their constructor values. showStatus needs editing allowed and a user who is not a
        // security company manager.
        persistenceServices.user?.let {
            editable = BaseApplication.instance.appFlags.allowsUserProfileEditing
            showStatus = !it.isSecurityCompanyManager && editable
        }

        // With no persisted user, the first half becomes true but the second becomes false, so the
        // email row is hidden; it shows only for an internal user who is not a company simple
        // user.
        val showEmail = (persistenceServices.user?.let { !it.isCompanySimpleUser } ?: true) && (persistenceServices.user?.let { it.isInternalUser } ?: false)
        findViewById<LinearLayout>(R.id.emailLayout).visibleOrGone(showEmail)
        findViewById<LinearLayout>(R.id.employeeIDLayout).visibleOrGone(persistenceServices.user?.let { it.isInternalUser } ?: false)
        val qualifications = persistenceServices.user?.details?.qualifications
        findViewById<LinearLayout>(R.id.qualificationsButton).visibleOrGone(qualifications.isNullOrEmpty())
        val services = persistenceServices.user?.details?.services
        findViewById<LinearLayout>(R.id.servicesButton).visibleOrGone(services.isNullOrEmpty())
        // Department rows need a known security company that reports departments; a null company
        // counts as none.
        findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("whenDepartments").visibleOrGone(RegionManager.getInstance().securityCompany?.hasDepartment() ?: false)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("identification").visibleOrGone(showIdentificationButton)
        // The right arrows mark editable rows and follow the same flag that gates the click
        // handlers below.
        findViewById<ScrollView>(R.id.mainLayout).childImageViewsWithTag("rightArrow").visibleOrGone(editable)

        // When not editable, these rows get no click listener at all, so tapping them does
        // nothing.
        if (editable) {
            findViewById<LinearLayout>(R.id.profilePhotoButton).setOnClickListener { startActivity(Intent(this, ProfilePictureActivity::class.java)) }
            findViewById<LinearLayout>(R.id.nameButton).setOnClickListener { editMyName() }
            findViewById<LinearLayout>(R.id.identificationButton).setOnClickListener { identificationButtonOnClick(this) }
            findViewById<LinearLayout>(R.id.phoneButton).setOnClickListener { startActivity(Intent(this, PhoneVerifyActivity::class.java)) }
        }

        findViewById<ImageView>(R.id.qrCodeImageView).setOnClickListener { BarcodeDisplayActivity.forMyUser().startFrom(this) }
        // Email editing arrows are hidden unconditionally, whatever editable is.
        findViewById<ScrollView>(R.id.mainLayout).childImageViewsWithTag("emailEditing").visibleOrGone(false)
        val responderApp = baseApplication.app == App.RESPONDER
        val cleanerApp = baseApplication.app == App.CLEANER
        val technicianApp = baseApplication.app == App.TECHNICIAN
        val sentryApp = baseApplication.app == App.SENTRY
        val operatorApp = baseApplication.app == App.OPERATOR
        val driverApp = baseApplication.app == App.DRIVER
        val taskerApp = baseApplication.app == App.TASKER
        // Qualifications and services rows appear only for these seven App variants; any other
        // variant, such as CUSTOMER, hides them.
        findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("whenQualificationsAndServices").visibleOrGone(responderApp || cleanerApp || technicianApp || sentryApp || operatorApp || driverApp || taskerApp)
        // An empty department cache triggers a refresh, and the screen opens once on the next
        // update event; if that event never fires, nothing opens.
        findViewById<LinearLayout>(R.id.departmentsButton).setOnClickListener { if(UserManager.getInstance().departments.isEmpty()) {
            UserManager.getInstance().refreshDepartments()
            UserManager.getInstance().departmentsUpdated.subscribeOnceUI { startActivity(Intent(this, DepartmentsActivity::class.java)) }
        } else startActivity(Intent(this, DepartmentsActivity::class.java)) }
        findViewById<LinearLayout>(R.id.qualificationsButton).setOnClickListener { startActivity(Intent(this, QualificationsActivity::class.java)) }
        findViewById<LinearLayout>(R.id.servicesButton).setOnClickListener { startActivity(Intent(this, ServicesActivity::class.java)) }

        // Draws from persisted data at once, before onResume's network fetch can finish.
        updateUser()
    }

    override fun onResume() {
        super.onResume()
        // Only success is handled: a failed fetch leaves the screen showing the persisted user.
        networkServices.usersAPI.getProfile().subscribeUI {
            it.onSuccess {
                persistenceServices.setUser(it)
                updateUser()
            }
        }
    }

    // Public, and does nothing when no user is persisted; it reads only PersistenceServices, so
    // callers must store a new user before calling it.
    fun updateUser() {
        persistenceServices.user?.let {
            val photoURL = it.general?.photoUrl
            // A photo counts as submitted only if its URL is non-blank and does not contain
            // "default_images", so a default image shows the not-submitted icon.
            if (!photoURL.isNullOrBlank() && !photoURL.contains("default_images")) {
                findViewById<ImageView>(R.id.profilePhotoIcon).setImageResource(R.drawable.icon_approved)
                // The second argument is null for the CUSTOMER app and this activity otherwise.
                findViewById<CircleImageView>(R.id.profilePhotoImage).glideBind(photoURL, if (BaseApplication.instance.app == App.CUSTOMER) null else this)
            } else {
                findViewById<ImageView>(R.id.profilePhotoIcon).setImageResource(R.drawable.icon_not_submitted)
                findViewById<CircleImageView>(R.id.profilePhotoImage).setImageResource(R.drawable.placeholder_user)
            }

            findViewById<TextView>(R.id.nameValueText).text = it.general?.displayName
            findViewById<ImageView>(R.id.nameIcon).setImageResource(R.drawable.icon_approved)
            findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("email").visibleOrGone(it.hasEmail())
            findViewById<TextView>(R.id.emailValueText).text = it.general?.email
            // The icon is set, then overwritten by each later failing check, so the last one wins:
            // no email at all ends as not submitted, an unverified email ends as pending.
            findViewById<ImageView>(R.id.emailIcon).setImageResource(R.drawable.icon_approved)
            if (!it.hasVerifiedEmail()) findViewById<ImageView>(R.id.emailIcon).setImageResource(R.drawable.icon_pending)
            if (!it.hasEmail()) findViewById<ImageView>(R.id.emailIcon).setImageResource(R.drawable.icon_not_submitted)
            findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("employeeID").visibleOrGone(it.hasEmployeeID())
            findViewById<ImageView>(R.id.employeeIDIcon).setImageResource(R.drawable.icon_approved)
            findViewById<TextView>(R.id.employeeIDValueText).text = it.general?.employeeId

            findViewById<TextView>(R.id.roleValueText).text = it.roleDescription(this)
            findViewById<ImageView>(R.id.roleIcon).setImageResource(R.drawable.icon_approved)

            findViewById<TextView>(R.id.phoneValueText).text = it.general?.phoneNumber?.fullPhoneNo()
            findViewById<ImageView>(R.id.phoneIcon).setImageResource(R.drawable.icon_approved)
            // Same overwrite order as the email icon: approved, then pending if unverified, then
            // not submitted if there is no phone.
            if (!it.hasVerifiedPhone()) findViewById<ImageView>(R.id.phoneIcon).setImageResource(R.drawable.icon_pending)
            if (!it.hasPhone()) findViewById<ImageView>(R.id.phoneIcon).setImageResource(R.drawable.icon_not_submitted)

            setSite()
            // Each updateUser call adds its own one-shot subscription, so after several resumes
            // more than one setSite may run on the next sites update.
            RegionManager.getInstance().sitesUpdated.subscribeOnceUI { setSite() }

            // This only ever sets the flag to false; nothing sets it back to true, so once a
            // complete profile has been seen, the info banner stays hidden for this activity's
            // life.
            if (it.hasVerifiedPhone() && it.hasVerifiedEmail() && it.hasEmail() && !photoURL.isNullOrBlank() && !photoURL.contains("default_images")) showApprovalStatus = false

            // The banner needs both flags; showStatus was already false unless editing is allowed.
            findViewById<ConstraintLayout>(R.id.infoLayout).visibleOrGone(showApprovalStatus && showStatus)
            findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("statusIcon").visibleOrGone(showStatus)
        }
    }

    // Fills the site row from the region's site list using the user's site id, hiding the row when
    // no name is found, and asks for a sites refresh in that case; the one-shot subscription in
    // updateUser then runs this again.
    private fun setSite() {
        persistenceServices.user?.let {
            val name = RegionManager.getInstance().siteWithId(it.siteId)?.name
            findViewById<ScrollView>(R.id.mainLayout).childrenWithTag("site").visibleOrGone(!name.isNullOrEmpty())
            findViewById<TextView>(R.id.siteValueText).text = name
            findViewById<ImageView>(R.id.siteIcon).setImageResource(R.drawable.icon_approved)

            if (name.isNullOrEmpty()) RegionManager.getInstance().refreshSites()
        }
    }

    // Opens the generic item editor on the persisted user and hooks a save step that patches first
    // and last name on the server before anything is stored locally.
    private fun editMyName() {
        persistenceServices.user?.let {
            val item = EditItemActivity.forProfile(it)
            item.beforeSave = {
                val activity = this
                val request = ProfilePatchRequest(item.item.general?.firstName, item.item.general?.lastName)
                activity.showProgress(true)
                networkServices.usersAPI.patchProfile(request).subscribeOnceUI { result ->
                    result.onSuccess {
                        // The edited item is persisted only after the server accepts the patch, so
                        // a failed save leaves the stored user unchanged.
                        persistenceServices.setUser(item.item)
                        activity.finish()
                    }
                    // On error the progress indicator is cleared and the message shown, and the
                    // editor stays open so the user can retry.
                    result.onError { e ->
                        activity.showProgress(false)
                        activity.showSnackBar(e.localizedMessage)
                    }
                }
            }
            // The hook is assigned before launch so it is in place when the editor saves.
            item.startFrom(this)
        }
    }
}
