/*
 * Drives the login, logout, registration and account screens under Robolectric, against the
 * backend of StandInTest, whose store the tests read and change directly. Each test starts logged
 * out with location granted and ends by closing what it launched. Screens are reached as the app
 * reaches them: a tap starts an activity, and follow takes the matching started intent and
 * launches it. Small helpers read visible text, type into fields and tap views by id. Outcomes are
 * checked on both sides, in PersistenceServices and in backend.store.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.encodeToBase64String
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.SplashActivity
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.grantLocation
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import server.objects
import server.set

/** Log in, log out and the account screens, each started as its caller starts it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : StandInTest() {
    /**
     * A getter, not a stored field, so each use calls getInstance again.
     */
    private val persistence get() = PersistenceServices.getInstance()

    /**
     * Runs before every test. The session is cleared so no test inherits a login, and tests that
     * need one call logIn themselves.
     */
    @Before
    fun loggedOutWithLocation() {
        persistence.clearSession()
        grantLocation()
    }

    /**
     * JUnit runs this after every test, failed ones included.
     */
    @After
    fun close() = closeLaunched()

    /** The next screen started of this type (earlier starts of other screens are passed over), started as Android does. */
    private fun <T : Activity> follow(type: Class<T>): T {
        // Each poll drains the started-activity queue with generateSequence, which stops when
        // nextStartedActivity returns null, and keeps the first intent whose component class is
        // the wanted type. Intents that are passed over are consumed and lost. When one action
        // starts two screens, they must be followed in the order they started, as in the sign-up
        // test: the customer login first, then the verify screen.
        var intent: Intent? = null
        idleUntil(20) {
            intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return launch(type, intent)
    }

    /**
     * Collects text depth first. A view that is INVISIBLE or GONE yields nothing, and its children
     * are never visited. Buttons and edit fields count because they are TextViews; images and
     * other plain views add nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }

    /**
     * A substring match over this activity's window only, so a sentence that contains an address
     * matches that address. Text in another activity, such as a DialogActivity, needs that
     * activity as the receiver.
     */
    private fun Activity.shows(text: String) = texts(window.decorView).any { it.contains(text) }

    /**
     * setText replaces the whole content of the field, and text watchers on the field are notified
     * of the change.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * performClick returns true only when a click listener ran, so the assert fails on a view with
     * no listener.
     */
    private fun Activity.tap(id: Int) = assertTrue(findViewById<View>(id).performClick())

    @Test
    fun theLauncherStartsALoggedInDeviceOnTheHomeTabAndASecondMainScreenBuildsItsOwnPages() {
        // The first main screen is launched from the intent the splash screen started. The second
        // main screen is launched with no intent.
        logIn()
        val splash = launch(SplashActivity::class.java)
        val main = launch(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
        idleUntil { true }
        // A second start of the main screen (the messages page is one fragment, which one screen holds at a time)
        val second = launch(MainActivity::class.java)
        idleUntil { true }
        listOf(main, second).forEach {
            assertEquals(R.id.action_home, it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        }
    }

    @Test
    fun theLoginFieldsShowTheirHintsOnceInTheirLayouts() {
        val login = launch(LoginActivity::class.java)
        // For each field, the label must be the TextInputLayout's hint and the EditText's own hint
        // must be null, so the label is shown once.
        for ((layout, field, hint) in listOf(Triple(R.id.usernameLayout, R.id.usernameEditText, R.string.email_label),
                Triple(R.id.passwordLayout, R.id.passwordEditText, R.string.password_label))) {
            assertEquals(login.getString(hint), login.findViewById<TextInputLayout>(layout).hint)
            assertNull(login.findViewById<EditText>(field).hint)
        }
    }

    @Test
    fun biometricQuickLoginIsOfferedAfterALoginThenLogsInAndAFailedOneForgetsTheCredentials() {
        // The shadowed biometric manager must report a usable strong or device-credential
        // authenticator before the login screen is created below.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        }
        val login = launch(LoginActivity::class.java)
        login.type(R.id.usernameEditText, "sam.carter@harbourguard.example")
        login.type(R.id.passwordEditText, "Harbour-scm-1")
        login.tap(R.id.loginButton)
        // Accepting the dialog that appears after the password login stores the username, and the
        // login screen finishes.
        follow(DialogActivity::class.java).tap(R.id.positiveButton)
        assertEquals("sam.carter@harbourguard.example", persistence.getString("username"))
        assertTrue(login.isFinishing)

        // The next login screen asks for the sensor and logs in with the stored credentials.
        persistence.clearSession()
        // The next step requires that clearSession leave the stored username and password, which
        // the successful prompt then uses.
        launch(LoginActivity::class.java)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { persistence.isLoggedIn }

        // Stored credentials the backend refuses are forgotten.
        persistence.clearSession()
        // Only the password is replaced, so the stored username is now paired with a password the
        // backend refuses.
        persistence.putString("password", "outdated")
        val refused = launch(LoginActivity::class.java)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A null or an empty username both count as forgotten, and the refused screen must stay
        // open.
        idleUntil { persistence.getString("username").isNullOrEmpty() }
        assertFalse(persistence.isLoggedIn)
        assertFalse(refused.isFinishing)
    }

    @Test
    fun aPhoneRegisteredByItsOneTimeCodeLogsInByEmployeeIdAndPin() {
        val register = launch(PhoneRegisterActivity::class.java)
        // A code the backend does not accept shows the OTP error and stores no device.
        register.type(R.id.editText, "111111")
        register.tap(R.id.button)
        idleUntil { register.shows(register.getString(R.string.error_OTP_code_invalid)) }
        assertNull(persistence.getDeviceInfo())

        // With an accepted code, the screen finishes, the device info holds the asset id, and the
        // backend asset gains a registered field.
        register.type(R.id.editText, "482913")
        register.tap(R.id.button)
        idleUntil { register.isFinishing }
        assertEquals("a-phone-1", persistence.getDeviceInfo()?.id)
        assertNotNull(backend.store.get("assets", "a-phone-1")!!.get("registered"))

        // launchSettings is shared state, so it is saved and restored in finally; otherwise a
        // later test would start in the by-id mode after a failure here.
        val mode = LoginActivity.launchSettings
        LoginActivity.launchSettings = LoginActivity.LOGIN_BY_ID
        try {
            val login = launch(LoginActivity::class.java)
            assertEquals(login.getString(R.string.employee_id_label), login.findViewById<TextInputLayout>(R.id.usernameLayout).hint)
            login.type(R.id.usernameEditText, "E002")
            login.type(R.id.passwordEditText, "1002")
            login.tap(R.id.loginButton)
            idleUntil { persistence.isLoggedIn }
            assertEquals("u-mgr", persistence.userId)
        } finally {
            LoginActivity.launchSettings = mode
        }
    }

    @Test
    fun forgotPasswordTakesAValidAddressAndMailsTheResetLink() {
        val login = launch(LoginActivity::class.java)
        login.tap(R.id.forgotPasswordButton)
        val forgot = follow(ForgotPasswordActivity::class.java)
        // An address that ends at the @ leaves submit disabled, and the complete address enables
        // it.
        forgot.type(R.id.emailEditText, "sam.carter@")
        assertFalse(forgot.findViewById<Button>(R.id.submitButton).isEnabled)
        forgot.type(R.id.emailEditText, "sam.carter@harbourguard.example")
        forgot.tap(R.id.submitButton)
        assertTrue(follow(SuccessActivity::class.java).shows("sam.carter@harbourguard.example"))
        // Codes are keyed by purpose and user id joined with |; here it is the reset code of user
        // u-scm, who owns the address typed.
        assertNotNull(backend.store.codes["reset|u-scm"])
    }

    @Test
    fun logOutFromTheAccountScreenEndsTheSessionOnTheBackendAndHere() {
        logIn()
        // Kept before logout so the backend's token table can be checked for it afterwards.
        val token = persistence.getAccessToken()
        val account = launch(AccountActivity::class.java)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.backButton).visibility)
        account.tap(R.id.logoutButton)
        val logout = follow(LogoutActivity::class.java)
        idleUntil { !persistence.isLoggedIn && logout.isFinishing }
        assertFalse(backend.store.tokens.containsKey(token))
        assertNull(persistence.getAccessToken())
    }

    @Test
    fun logOutWaitsForAssignedAssetsToBeHandedOver() {
        // Gabe holds the radio, and the van too.
        val gabe = backend.store.need("users", "u-guard")
        // objects reads the list, + appends the van record, and set writes the list back. The
        // prompt below counts two, so the user held one asset before the append.
        gabe.set("operational.assignedAssets", gabe.objects("operational.assignedAssets") + backend.store.need("assets", "a-van-1"))
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        launch(LogoutActivity::class.java)
        val prompt = follow(DialogActivity::class.java)
        idleUntil { prompt.shows("You have 2 assets that must be handed over before you can log out.") }
        // The refused logout leaves the session live on both sides: stored locally and present in
        // the backend's token table.
        assertTrue(persistence.isLoggedIn)
        assertTrue(backend.store.tokens.containsKey(persistence.getAccessToken()))
    }

    @Test
    fun logOutWaitsForAnOpenShiftToEnd() {
        val now = java.time.Instant.now()
        // Instant.toString gives ISO-8601 text for both times. The shift's only activity is
        // START_SHIFT, so the shift is still open.
        backend.store.save("shifts", com.google.gson.JsonParser.parseString("""{"userId": "u-mnt", "startTime": "$now", "activities":
            [{"activityTime": "$now", "activityType": "START_SHIFT", "createdById": "u-mnt"}]}""").asJsonObject)
        logIn("maya.patel@harbourguard.example", "Harbour-mnt-1")
        // The main screen's map finds the region and the company, which tracks attendance.
        launch(MainActivity::class.java)
        idleUntil { com.pelvovik.core.android.service.RegionManager.getInstance().securityCompany != null }
        val logout = launch(LogoutActivity::class.java)
        // The logout screen itself shows the unfinished-shift label, and the session stays.
        idleUntil { logout.shows(logout.getString(R.string.shift_not_finished_error_label)) }
        assertTrue(persistence.isLoggedIn)
    }

    @Test
    fun changePasswordFromTheAccountScreenChecksTheCurrentOneThenChangesIt() {
        logIn("mia.novak@harbourguard.example", "Harbour-mgr-1")
        launch(AccountActivity::class.java).tap(R.id.changePasswordView)
        val change = follow(ChangePasswordActivity::class.java)
        change.type(R.id.currentPasswordEditText, "wrong")
        change.type(R.id.newPasswordEditText, "Harbour-mgr-2!")
        change.type(R.id.confirmPasswordEditText, "Harbour-mgr-2!")
        change.tap(R.id.submitButton)
        idleUntil { change.shows("The current password is not correct.") }

        // Only the current field is retyped; the new and confirm fields keep the values typed
        // above.
        change.type(R.id.currentPasswordEditText, "Harbour-mgr-1")
        change.tap(R.id.submitButton)
        follow(SuccessActivity::class.java)
        // checkPassword against the stored passwords confirms the new password was saved for user
        // u-mgr.
        assertTrue(backend.store.checkPassword(backend.store.passwords, "u-mgr", "Harbour-mgr-2!"))
    }

    @Test
    fun aRevokedSessionIsClearedAndTheVisibleScreenAsksForTheLogin() {
        logIn()
        launch(AccountActivity::class.java)
        // Emptying the token table revokes the live token, so the profile call below is refused.
        backend.store.tokens.clear()
        com.pelvovik.core.android.service.NetworkServices.getInstance().usersAPI.getProfile().blockingFirst()
        idleUntil { !persistence.isLoggedIn }
        follow(LoginActivity::class.java)
    }

    @Test
    fun settingsOpenChangePasswordAndThePrivacyPolicy() {
        logIn()
        val settings = launch(SettingsActivity::class.java)
        // Both taps come from the same settings screen, and each follow consumes the start it
        // matches, in order.
        settings.tap(R.id.changePasswordView)
        follow(ChangePasswordActivity::class.java)
        settings.tap(R.id.privacyPolicyView)
        follow(WebViewActivity::class.java)
    }

    @Test
    fun signUpFromGetStartedCreatesTheAccountThenTheLoginOpensTheVerifyScreen() {
        val start = launch(FirstTimeLoginActivity::class.java)
        start.tap(R.id.logInButton)
        val customerLogin = follow(CustomerLoginActivity::class.java)
        // The customer login reached from the get-started screen shows its terms button.
        assertEquals(View.VISIBLE, customerLogin.findViewById<View>(R.id.termsButton).visibility)
        start.tap(R.id.signUpButton)
        val signUp = follow(RegisterUserActivity::class.java)
        signUp.type(R.id.register_user_first_name_edit_text, "Nora")
        signUp.type(R.id.register_user_last_name_edit_text, "Quinn")
        signUp.type(R.id.register_user_email_edit_text, "nora.quinn@mail.example")
        signUp.findViewById<EditText>(R.id.register_user_password_edit_text).requestFocus()
        signUp.type(R.id.register_user_password_edit_text, "Quinn-pass-1")
        signUp.type(R.id.register_user_confirm_password_edit_text, "Quinn-pass-1")
        signUp.findViewById<CheckBox>(R.id.register_user_legal_agreement_checkbox).isChecked = true
        // Waited for rather than asserted, because the button is enabled only after the fields and
        // checkbox have been checked.
        idleUntil { signUp.findViewById<Button>(R.id.register_user_signup_button).isEnabled }
        signUp.tap(R.id.register_user_signup_button)

        // Sign-up starts the customer login and then the verify screen. Following the verify
        // screen first would pass over, and so drop, the customer login start.
        follow(CustomerLoginActivity::class.java)
        val verify = follow(VerifyEmailActivity::class.java)
        assertTrue(verify.shows("nora.quinn@mail.example"))
        assertNotNull(backend.store.all("users").find { it.getAsJsonObject("general").get("email").asString == "nora.quinn@mail.example" })
    }

    @Test
    fun theVerifyScreenResendsTheLink() {
        val from = launch(LoginActivity::class.java)
        // startFrom starts the verify screen, in resending mode, from the login screen, and follow
        // then launches that start.
        VerifyEmailActivity.Builder("cody.brown@mail.example", resending = true).startFrom(from)
        val verify = follow(VerifyEmailActivity::class.java)
        // User u-cust is marked unverified before the tap, and the resend then stores a code under
        // verify|u-cust.
        backend.store.get("users", "u-cust")!!.getAsJsonObject("details").add("verifications",
            com.google.gson.JsonParser.parseString("{\"emailVerified\":false}"))
        verify.tap(R.id.resendButton)
        idleUntil { verify.shows(verify.getString(R.string.verify_email_success_label)) }
        assertNotNull(backend.store.codes["verify|u-cust"])
    }

    @Test
    fun accountDeletionIsRequestedOnce() {
        logIn("clara.jones@riverside.example", "Harbour-client-1")
        val deletion = launch(AccountDeletionActivity::class.java)
        deletion.tap(R.id.requestButton)
        // The button text changing to the done action marks the end of the request, and the
        // backend user is then archived.
        idleUntil { deletion.findViewById<Button>(R.id.requestButton).text == deletion.getString(R.string.done_action) }
        assertTrue(backend.store.get("users", "u-client")!!.getAsJsonObject("details").get("archived").asBoolean)
    }

    @Test
    fun phoneVerificationSendsACodeAndAWrongCodeIsRefused() {
        logIn("omar.haddad@harbourguard.example", "Harbour-sup-1")
        val verify = launch(PhoneVerifyActivity::class.java)
        idleUntil { true }
        // Prefix and number are typed into separate fields; the code key below holds them joined
        // with no separator, after the purpose and user id.
        verify.type(R.id.prefixEditText, "+44")
        verify.type(R.id.numberEditText, "7700900123")
        verify.tap(R.id.nextButton)
        var code: String? = null
        // Waits until the backend holds the code and the pager shows index 1, its second page. The
        // code is copied out while the condition is checked.
        idleUntil { backend.store.codes["sms|u-sup|+447700900123"]?.also { code = it } != null &&
            verify.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.viewPager).currentItem == 1 }

        // Picks a code that cannot equal the real one: if the real code is 000000 the wrong one is
        // 111111, and otherwise it is 000000.
        verify.type(R.id.editText, if (code == "000000") "111111" else "000000")
        idleUntil { verify.findViewById<Button>(R.id.nextButton).isEnabled }
        verify.tap(R.id.nextButton)
        idleUntil { verify.shows(verify.getString(R.string.one_time_error_incorrect_code_label)) }

        verify.type(R.id.editText, code!!)
        idleUntil { verify.findViewById<Button>(R.id.nextButton).isEnabled }
        verify.tap(R.id.nextButton)
        follow(SuccessActivity::class.java)
        assertTrue(backend.store.get("users", "u-sup")!!.getAsJsonObject("details").getAsJsonObject("verifications").get("phoneVerified").asBoolean)
    }

    @Test
    fun myProfileFromTheAccountScreenShowsMeMyDepartmentsAndMyQrCode() {
        logIn()
        launch(AccountActivity::class.java).tap(R.id.profileLayout)
        val profile = follow(ProfileActivity::class.java)
        // The name is filled in after loading, so the test waits for the text instead of asserting
        // at once.
        idleUntil { profile.findViewById<TextView>(R.id.nameValueText).text == "Sam Carter" }
        profile.tap(R.id.departmentsButton)
        follow(DepartmentsActivity::class.java)
        profile.tap(R.id.qrCodeImageView)
        assertTrue(follow(BarcodeDisplayActivity::class.java).shows("Sam Carter"))
    }

    @Test
    fun aChosenLanguageIsSentAndKeptAndTheScreenRecreated() {
        // The stored language starts as fr, so picking the first choice must change it.
        backend.store.get("users", "u-scm")!!.getAsJsonObject("details").add("settings",
            com.google.gson.JsonParser.parseString("{\"i18n\":\"fr\"}"))
        logIn()
        // The account tab; the home tab's map finds the region, and with it the company, whose languages are the choices.
        val main = launch(MainActivity::class.java)
        // findViewById returns null until the account page's view exists, so the wait checks for
        // that view as well as for the company.
        idleUntil { com.pelvovik.core.android.service.RegionManager.getInstance().securityCompany != null && main.findViewById<View>(R.id.changeLanguageView) != null }
        main.tap(R.id.changeLanguageView)
        val pick = follow(PickItemActivity::class.java)
        val list = pick.findViewById<android.widget.ListView>(R.id.listView)
        // performItemClick with the adapter's view for position 0 picks the first language, which
        // the wait below expects to be en.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        idleUntil { backend.store.get("users", "u-scm")!!.getAsJsonObject("details").getAsJsonObject("settings").get("i18n").asString == "en" }
        assertEquals("en", persistence.user?.details?.settings?.i18n)
    }

    @Test
    fun aboutOffersThePoliciesAsWebPagesAndAMailToSupport() {
        logIn()
        launch(AccountActivity::class.java).tap(R.id.aboutView)
        val about = follow(AboutActivity::class.java)
        about.tap(R.id.contactButton)
        // Read straight from the queue, because a chooser intent has no component for follow to
        // match.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // single throws unless exactly one recipient is set, and that recipient must match the
        // platform email pattern.
        assertTrue(android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single()).matches())
        for (link in listOf(R.id.privacyPolicyView, R.id.termsConditionsView)) {
            about.tap(link)
            val page = follow(WebViewActivity::class.java).findViewById<android.webkit.WebView>(R.id.webView)
            // Each policy page must load an https URL in its WebView.
            assertTrue(android.webkit.URLUtil.isHttpsUrl(shadowOf(page).lastLoadedUrl))
        }
    }

    @Test
    fun theTokenRenewedAtTheStartReplacesTheStoredOne() {
        logIn()
        val old = persistence.getAccessToken()
        persistence.renewAccessToken()
        // The wait ends once the stored token differs from the one kept above.
        idleUntil { persistence.getAccessToken() != old }
        assertTrue(backend.store.tokens.containsKey(persistence.getAccessToken()))
    }

    @Test
    fun aNewProfilePhotoIsUploaded() {
        logIn()
        val photo = launch(ProfilePictureActivity::class.java)
        // Confirm stays disabled until an image has been picked.
        assertFalse(photo.findViewById<Button>(R.id.confirmButton).isEnabled)
        photo.tap(R.id.imageView)
        // The picker hands back the photo the user cropped.
        val pick = follow(PickImageActivity::class.java)
        (pick.superBuilder as PickImageActivity.Builder).outputString(
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).encodeToBase64String())
        // Once the picker's builder has received a Base64-encoded 8 by 8 bitmap, confirm sends it
        // and the screen finishes, and the backend user then has a photoUrl.
        photo.tap(R.id.confirmButton)
        idleUntil { photo.isFinishing }
        assertTrue(backend.store.get("users", "u-scm")!!.getAsJsonObject("general").has("photoUrl"))
    }
}
