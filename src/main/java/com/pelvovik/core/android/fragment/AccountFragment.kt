/*
 * Builds the account screen, showing or hiding its tagged rows based on app flags, the region's
 * security company and the stored user, and opening a screen when a row is tapped. onViewCreated
 * sets the first visibility state and the click handlers. It then checks attendance tracking again
 * once, when the security company update arrives. onResume reloads the photo, name and email from
 * the persisted user each time the fragment comes back. Changing the language sends a profile
 * patch, writes the new setting into the stored user without waiting for the reply, and recreates
 * the activity.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.AboutActivity
import com.pelvovik.core.android.activity.AccountDeletionActivity
import com.pelvovik.core.android.activity.AssetListActivity
import com.pelvovik.core.android.activity.AttendanceTrackingActivity
import com.pelvovik.core.android.activity.ChangePasswordActivity
import com.pelvovik.core.android.activity.Fragtivity
import com.pelvovik.core.android.activity.LogoutActivity
import com.pelvovik.core.android.activity.PaymentDetailsActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.ProfileActivity
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.SecurityCompany
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.ProfilePatchRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.overlaps
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView

class AccountFragment : SRBaseFragment() {

    private val regionManager = RegionManager.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val allowAttendanceTracking = BaseApplication.instance.appFlags.allowAttendanceTracking
        val securityCompany = RegionManager.getInstance().securityCompany
        val services = securityCompany?.services ?: emptyList()
        // True when the company's services and User.Details.Service.transportServices overlap.
        // With no security company the list is empty.
        val isTransportationApp = services.overlaps(User.Details.Service.transportServices)
        val allowPaymentCardManagement = BaseApplication.instance.appFlags.allowPaymentCardManagement
        val shouldAllowPaymentManagement = allowPaymentCardManagement && isTransportationApp

        view.childrenWithTag("assets").visibleOrGone(
            BaseApplication.instance.appFlags.manageOwnAssets
        )
        // The elvis binds tighter than &&, so a missing user counts as not external and hides the
        // payment row whatever the flags say.
        view.childrenWithTag("payment").visibleOrGone(
            persistenceServices.user?.isExternalAppUser ?: false && shouldAllowPaymentManagement
        )
        // This first pass leaves out the supervisor check. Until securityCompanyUpdated fires, the
        // row follows only the company and the app flag.
        view.childrenWithTag("attendanceTracking").visibleOrGone(
            regionManager.securityCompany?.hasAttendanceTracking() ?: false
                    && allowAttendanceTracking
        )
        // The row is hidden only for company simple users. With no stored user the elvis gives
        // false, so the row shows.
        view.childrenWithTag("change_password").visibleOrGone(
            !(persistenceServices.user?.isCompanySimpleUser ?: false)
        )
        view.childrenWithTag("change_language").visibleOrGone(
            true
        )
        // Account deletion is offered only when the running app is App.TASKER.
        view.childrenWithTag("account_deletion").visibleOrGone(
            BaseApplication.instance.app == App.TASKER
        )
        view.childrenWithTag("messages").visibleOrGone(
            BaseApplication.instance.appFlags.userMessagesAvailable
        )

        // requireView() returns the same view passed to this method, because onCreateView has
        // already returned it.
        requireView().findViewById<LinearLayout>(R.id.profileLayout).setOnClickListener {
            navigateToProfile()
        }
        requireView().findViewById<TextView>(R.id.manageAssetsView).setOnClickListener {
            navigateToAssets()
        }
        requireView().findViewById<TextView>(R.id.notificationsView).setOnClickListener {
            navigateToNotifications()
        }
        requireView().findViewById<TextView>(R.id.changePasswordView).setOnClickListener {
            navigateToChangePassword()
        }
        requireView().findViewById<TextView>(R.id.changeLanguageView).setOnClickListener {
            navigateToChangeLanguage()
        }
        requireView().findViewById<TextView>(R.id.accountDeletionView).setOnClickListener {
            navigateToAccountDeletion()
        }
        requireView().findViewById<TextView>(R.id.aboutView).setOnClickListener {
            navigateToAbout()
        }
        requireView().findViewById<TextView>(R.id.paymentView).setOnClickListener {
            navigateToPayment()
        }
        requireView().findViewById<Button>(R.id.logoutButton).setOnClickListener {
            tryToLogOut()
        }
        requireView().findViewById<TextView>(R.id.attendanceTrackingView).setOnClickListener {
            navigateToAttendanceTracking()
        }

        // Runs once, when the company update arrives, and recalculates the row with the refreshed
        // company. An unknown user defaults to supervisor, so the row is hidden until a user with
        // known rights is stored.
        regionManager.securityCompanyUpdated.subscribeOnceUI {
            val supportsAttendanceTracking =
                regionManager.securityCompany?.hasAttendanceTracking() ?: false
            val currentUserIsSupervisor = PersistenceServices.getInstance().user?.isSupervisorOrHigher ?: true
            view.childrenWithTag("attendanceTracking").visibleOrGone(
                supportsAttendanceTracking && allowAttendanceTracking && !currentUserIsSupervisor
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // With no stored user, the header keeps whatever it showed before.
        val user = persistenceServices.user ?: return
        // A null or blank URL clears the image, so an earlier photo does not stay on screen.
        if (user.general?.photoUrl.isNullOrBlank()) {
            requireView().findViewById<CircleImageView>(R.id.imageView).setImageBitmap(null)
        } else {
            requireView().findViewById<CircleImageView>(R.id.imageView).glideBind(
                user.general?.photoUrl
            )
        }
        requireView().findViewById<TextView>(R.id.nameTextView).text =
            user.general?.displayName
        requireView().findViewById<TextView>(R.id.emailTextView).text =
            user.general?.email
    }

    /**
     * Unlike the other navigation methods this one is public. It only starts LogoutActivity and
     * does not change any stored state here.
     */
    fun tryToLogOut() {
        startActivity(Intent(requireActivity(), LogoutActivity::class.java))
    }

    private fun navigateToProfile() {
        val intent = Intent(requireActivity(), ProfileActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToNotifications() {
        // Shows MessagesFragment through Fragtivity instead of a dedicated activity. It is passed
        // the nullable activity, not requireActivity().
        Fragtivity.with(activity, MessagesFragment())
    }

    private fun navigateToAssets() {
        val intent = Intent(requireActivity(), AssetListActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToAbout() {
        val intent = Intent(requireActivity(), AboutActivity::class.java)
        startActivity(intent)
    }

    private fun navigateToPayment() {
        startActivity(Intent(requireActivity(), PaymentDetailsActivity::class.java))
    }

    private fun navigateToChangePassword() {
        startActivity(Intent(requireActivity(), ChangePasswordActivity::class.java))
    }

    private fun navigateToAccountDeletion() {
        startActivity(Intent(requireActivity(), AccountDeletionActivity::class.java))
    }

    private fun navigateToChangeLanguage() {
        // Codes come from the security company, with "VN" removed. For example, ["EN", "VN", "DE"]
        // becomes ["EN", "DE"]. With no company the picker gets an empty list.
        val languages = regionManager.securityCompany?.languages?.filter { it != "VN" } ?: listOf()
        val choices = PickItemActivity.WithChoices(languages)
        choices.title = getString(R.string.preffered_language_title)
        // Turns each code into a display name using StaticData. A code with no match is shown as
        // the raw code.
        choices.adapter = {
            StaticData.instance.languages.find { language ->
                language.code == it
            }?.name ?: it
        }

        // Uses the first chosen entry, because the picker hands back a collection.
        choices.onSuccess = {
            changeLanguage(choices.chosen.first())
        }
        choices.startFrom(this)
    }

    private fun changeLanguage(language: String) {
        val user = persistenceServices.user
        // Only the user settings are sent, with i18n set to the chosen code. The three other
        // fields stay null.
        val request = ProfilePatchRequest(null, null, null,
            User.Details.UserSettings(i18n = language))

        // The request runs on its own. Only a failure reaches the user, as a snackbar, and success
        // changes nothing here.
        NetworkServices.getInstance().usersAPI.patchProfile(request)
            .subscribeOnceUI {
                it.onError {
                    showSnackBar(it.localizedMessage)
                }
            }

        // The local user is updated at once, whatever the network result. If the user, details or
        // settings are null, that part stays null and no language is stored.
        val updatedUser = user?.copy(
            details = user.details?.copy(
                settings = user.details?.settings?.copy(i18n = language)
            )
        )
        // This must happen before recreate, so the rebuilt activity reads the new i18n value.
        persistenceServices.setUser(updatedUser)

        // Reload the current activity
        requireActivity().recreate()
    }

    private fun navigateToAttendanceTracking() {
        // Starts attendance tracking with a null builder argument, from this fragment.
        AttendanceTrackingActivity.Builder(null).startFrom(this)
    }
}
