/*
 * Shows a login screen that works in two modes, email with password or employee ID with numeric
 * PIN, and keeps its input fields and a LoginViewModel in step with the mode in use. The starting
 * mode comes from the static launchSettings, and the shared currentLoginMode then tracks which
 * mode is showing; the sign-up button flips it when the screen is in multi mode. Text changes are
 * pushed into the view model fields for the current mode, and the view model's validity and result
 * streams drive the login button, the progress view, the error snackbars and the finish. After a
 * manual login the user is offered to save the credentials in PersistenceServices. When saved
 * credentials exist and the device can authenticate, a biometric prompt fills them in and logs in.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.CancellationSignal
import com.google.android.material.textfield.TextInputLayout
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.UsersAPI
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.doAfterFocusChanged
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.view.StubbornEditText
import com.pelvovik.core.android.viewmodel.LoginViewModel

/**
 * A login screen
 */
open class LoginActivity : SRBaseActivity() {

    companion object {
        /**
         * Mode keys are compared with when/== across the class, so launchSettings must hold
         * exactly one of these two strings to match a branch.
         */
        private const val LOGIN_BY_EMAIL: String = "Login by Email"
        // Variable to hold the current mode: LOGIN BY EMAIL or LOGIN BY ID
        private lateinit var currentLoginMode: String
        const val LOGIN_BY_ID: String = "Login by ID"
        /**
         * Static, so a caller sets it before starting the activity; it is also written into the
         * saved state so it outlives recreation.
         */
        var launchSettings: String = LOGIN_BY_EMAIL
        var isMultiMode = false
    }

    private val viewModel: LoginViewModel
    private lateinit var userLayout: TextInputLayout
    private lateinit var userEditText: EditText
    private lateinit var passLayout: TextInputLayout
    private lateinit var passEditText: EditText

    init {
        viewModel = LoginViewModel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("launchSettings", launchSettings)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // If the key is absent, the elvis return leaves the current launchSettings unchanged.
        launchSettings = savedInstanceState.getString("launchSettings") ?: return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here as well because onRestoreInstanceState runs only after onCreate, and the mode
        // must be known before the views are set up below.
        savedInstanceState?.getString("launchSettings")?.let { launchSettings = it }
        setContentView(R.layout.activity_login)
        appStatePolicy = AppStatePolicy.ALLOW

        // Start in the mode given by launchSettings
        currentLoginMode = launchSettings

        findViewById<TextView>(R.id.titleTextView).also {
            DebugActivity.bindIfEnabledTo(this, it)
        }
        DebugActivity.bindDebugAboutTo(this, findViewById<TextView>(R.id.versionTextView))

        addViewModels(viewModel)

        // True only when strong biometrics or the device credential can be used right now; it
        // gates both the prompt at the end of onCreate and the save-credentials dialog.
        hasBioMetrics = BiometricManager
                .from(this)
                .canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS

        userLayout = findViewById(R.id.usernameLayout)
        userEditText = findViewById<EditText>(R.id.usernameEditText).apply {
            // Field errors are shown only when focus leaves the field, so the user is not flagged
            // while still typing.
            doAfterFocusChanged {
                if (!it) {
                    showUserLayoutError(!isUserValid())
                }
            }
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    validateUserOnTextChange(s)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        passLayout = findViewById(R.id.passwordLayout)
        passEditText = findViewById<EditText>(R.id.passwordEditText).apply {
            doAfterFocusChanged {
                if (!it) {
                    showPasswordLayoutError(!isPasswordValid())
                }
            }
            addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    validatePasswordOnTextChange(s)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

        // Show the SignUp button only in multi mode when launched for login by ID
        findViewById<TextView>(R.id.signUpButton).visibleOrNot(isMultiMode && launchSettings == LOGIN_BY_ID)

        // Flipping the mode copies the typed user text into the other mode's view model field
        // (email text becomes id, or id becomes username), then the mode setup clears the password
        // field.
        val signUpButton = findViewById<TextView>(R.id.signUpButton)
        signUpButton.setOnClickListener {
            when (currentLoginMode) {
                LOGIN_BY_EMAIL -> {
                    currentLoginMode = LOGIN_BY_ID
                    viewModel.apply {
                        userEditText.text.toString().also {
                            id = it
                        }
                        // The password field is read again by id as a StubbornEditText; it is the
                        // same view held in passEditText.
                        findViewById<StubbornEditText>(R.id.passwordEditText).text.toString().also {
                            pin = it
                        }
                    }
                    loginByID()
                }
                LOGIN_BY_ID -> {
                    currentLoginMode = LOGIN_BY_EMAIL
                    viewModel.apply {
                        userEditText.text.toString().also {
                            username = it
                        }
                        findViewById<StubbornEditText>(R.id.passwordEditText).text.toString().also {
                            password = it
                        }
                    }
                    loginByEmail()
                }
            }

            // For a non-empty field the error appears when the carried-over text is invalid under
            // the new mode's rules, e.g. an email address left in the field after switching to ID
            // mode.
            showUserLayoutError(if (userEditText.text.isNotEmpty()) !isUserValid() else isUserValid())
            showPasswordLayoutError(if (passEditText.text.isNotEmpty()) !isPasswordValid() else isPasswordValid())
        }

        // Show login screen for the current mode
        when (launchSettings) {
            LOGIN_BY_ID -> loginByID()
            LOGIN_BY_EMAIL -> loginByEmail()
        }

        // Both validity streams set the same button, so its enabled state follows whichever stream
        // emitted last.
        viewModel.outputLoginValid.subscribe {
            findViewById<Button>(R.id.loginButton).isEnabled = it
        }.untilDestroy()

        viewModel.outputLoginSuccess.subscribeUI {
            handleSuccessLogin(viewModel.username, viewModel.password)
        }.untilDestroy()

        viewModel.outputLoginFailure.subscribeUI {
            showProgress(false)
            // A 401 in the customer app is treated as an unverified email and offers to resend
            // verification; any other error is shown as its message.
            if (it is APIError && it.status == 401 && BaseApplication.instance.app == App.CUSTOMER) {
                verifyEmailAddress()
            } else {
                showSnackBar(it.localizedMessage)
            }
            // A failed biometric login blanks the stored pair, so the prompt is not offered again
            // on the next launch, since it needs a non-blank stored username.
            if (loginUsingBioMetric) {
                PersistenceServices.getInstance().putString("username", "")
                PersistenceServices.getInstance().putString("password", "")
            }
            loginUsingBioMetric = false
        }.untilDestroy()

        viewModel.outputLoginWithIDPinValid.subscribe {
            findViewById<Button>(R.id.loginButton).isEnabled = it
        }.untilDestroy()

        viewModel.outputLoginWithPinIDSuccess.subscribeUI {
            handleSuccessLogin(viewModel.id, viewModel.pin)
        }.untilDestroy()

        viewModel.outputLoginWithPinIDFailure.subscribeUI {
            showProgress(false)
            showSnackBar(it.localizedMessage)
            if (loginUsingBioMetric) {
                PersistenceServices.getInstance().putString("username", "")
                PersistenceServices.getInstance().putString("password", "")
            }
            loginUsingBioMetric = false
        }.untilDestroy()

        findViewById<Button>(R.id.loginButton).setOnClickListener {
            loginClicked()
        }
        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.forgotPasswordButton).setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        // Show bio-metrics prompt
        if ( ! PersistenceServices.getInstance().getString("username").isNullOrBlank() && hasBioMetrics) {
            // Shown only when a username was saved earlier and the device can authenticate.
            BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            super.onAuthenticationSucceeded(result)
                            // If either stored value is missing, the callback returns before any
                            // login starts.
                            viewModel.username = PersistenceServices.getInstance().getString("username") ?: return
                            viewModel.password = PersistenceServices.getInstance().getString("password") ?: return
                            // The stored pair fills both the email and the ID fields of the view
                            // model, so loginClicked works whichever mode is showing.
                            viewModel.id = viewModel.username
                            viewModel.pin = viewModel.password
                            // Setting the text also fires the text watchers, which write the same
                            // values into the current mode's view model fields.
                            userEditText.setText(viewModel.username)
                            passEditText.setText(viewModel.password)
                            loginUsingBioMetric = true
                            loginClicked()
                        }
                    }).authenticate(BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_dialog_title))
                    .setSubtitle(getString(R.string.biometric_dialog_message))
                    .setNegativeButtonText(getString(R.string.cancel_action))
                    .build())
        }
    }

    /**
     * True only while a login started from the biometric prompt is running; it skips the save
     * dialog on success and clears the stored pair on failure.
     */
    private var loginUsingBioMetric = false

    /**
     * With biometrics available and a manual login, asks whether to store the credentials: yes
     * stores the pair, no blanks it, and both close the dialog and finish with OK. Otherwise it
     * finishes at once.
     */
    private fun handleSuccessLogin(username: String, password: String) {
        if (hasBioMetrics && ! loginUsingBioMetric) {
            DialogActivity.OldBuilder().apply {
                title = getString(R.string.bio_meters_label)
                message = getString(R.string.save_bio_meters_message)

                negativeString = getString(R.string.no_action)
                negativeAction = {
                    PersistenceServices.getInstance().putString("username", "")
                    PersistenceServices.getInstance().putString("password", "")
                    it.close()
                    finishWithOK()
                }

                positiveString = getString(R.string.yes_action)
                positiveAction = {
                    PersistenceServices.getInstance().putString("username", username)
                    PersistenceServices.getInstance().putString("password", password)
                    it.close()
                    finishWithOK()
                }
            }.startFrom(this)
        } else {
            finishWithOK()
        }
    }

    /**
     * Leaves at once if a session already exists, and in ID mode also requires a registered
     * device.
     */
    override fun onResume() {
        super.onResume()
        if (PersistenceServices.getInstance().isLoggedIn) {
            finishWithOK()
        }
        if (launchSettings == LOGIN_BY_ID) finishIfDeviceNotRegistered()
    }

    private fun updateSignUpButton() {
        // The label is only changed when the activity was launched for ID login, which is also the
        // only case where the button is visible.
        if (launchSettings == LOGIN_BY_ID) {
            findViewById<TextView>(R.id.signUpButton).text = getString(getSignUpButtonStringResource())
        }
    }

    /**
     * Passing true shows the mode-specific message; false clears the error.
     */
    private fun showUserLayoutError(how: Boolean) {
        userLayout.error = if (how) getString(getUserLayoutStringResource()) else null
    }

    private fun showPasswordLayoutError(how: Boolean) {
        passLayout.error = if (how) getString(getPasswordLayoutStringResource()) else null
    }

    /**
     * The ID mode checks the PIN rule; every other mode value falls back to the email password
     * rule.
     */
    private fun isPasswordValid(): Boolean {
        return when (currentLoginMode) {
            LOGIN_BY_ID -> viewModel.pinValid
            else -> viewModel.passwordValid
        }
    }
    private fun isUserValid(): Boolean {
        return when (currentLoginMode) {
            LOGIN_BY_ID -> viewModel.idValid
            else -> viewModel.usernameValid
        }
    }

    /**
     * Keeps the view model in sync on every edit but only ever clears the error here; errors are
     * set on focus loss or a mode switch.
     */
    private fun validateUserOnTextChange(field: Editable?) {

        // Validate User based on the type of the current login mode
        when (currentLoginMode) {
            LOGIN_BY_ID -> {
                viewModel.id = field.toString()
                if (viewModel.idValid) showUserLayoutError(false)
            }
            else -> {
                viewModel.username = field.toString()
                if (viewModel.usernameValid) showUserLayoutError(false)
            }
        }
    }

    private fun validatePasswordOnTextChange(field: Editable?) {

        // Validate password based on the type of the current login mode
        when (currentLoginMode) {
            LOGIN_BY_ID -> {
                viewModel.pin = field.toString()
                if (viewModel.pinValid) showPasswordLayoutError(false)
            }
            else -> {
                viewModel.password = field.toString()
                if (viewModel.passwordValid) showPasswordLayoutError(false)
            }
        }
    }

    /**
     * Clears the old secret before switching the input type, so a PIN never shows as a password
     * and the reverse.
     */
    private fun loginByEmail() {
        updateSignUpButton()

        findViewById<TextView>(R.id.forgotPasswordButton).visibleOrNot(true)

        // Blank out the passEditText
        // Change the hint on the user and password edits
        passEditText.setText(null)
        userLayout.hint = getString(R.string.email_label)
        passLayout.hint = getString(R.string.password_label)
        passEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The font is set again after the input type because the password input type can replace
        // the field's typeface.
        passEditText.typeface = ResourcesCompat.getFont(this, R.font.source_sans_pro_reg)
    }

    fun verifyEmailAddress() {
        // The address is captured when the failure happens, so later edits to the field do not
        // change where verification is sent.
        val username = userEditText.text.toString()
        showSnackBar(getString(R.string.unauthorised_login_error), getString(R.string.resend_verification_action) to {
            sendVerification(username)
        })
    }

    private fun sendVerification(email: String) {
        showProgress(true)
        // The progress view is hidden on both outcomes; on success the verify-email screen is
        // opened and the snackbar hidden.
        NetworkServices.getInstance().usersAPI.resendEmailVerification(UsersAPI.UserEmail(email)).subscribeOnceUI {
            showProgress(false)
            it.onSuccess {
                BaseApplication.instance.launchVerifyEmailActivity(this, email)
                hideSnackBar()
            }
            it.onError {
                showSnackBar(it.localizedMessage)
            }
        }
    }

    /**
     * Numeric password input makes the keyboard offer digits only for the PIN, and the default
     * typeface replaces the email font.
     */
    private fun loginByID() {
        updateSignUpButton()

        findViewById<TextView>(R.id.forgotPasswordButton).visibleOrNot(false)

        // Blank out the passEditText
        // Change the hint on the user and password edits
        userLayout.hint = getString(R.string.employee_id_label)
        passEditText.setText(null)
        passLayout.hint = getString(R.string.passcode_label)
        passEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        passEditText.typeface = Typeface.DEFAULT
    }

    /**
     * A missing device record from PersistenceServices ends the screen, so ID login is never
     * offered on an unregistered device.
     */
    private fun finishIfDeviceNotRegistered(){
        // Finish the activity if the device is not registered
        if(PersistenceServices.getInstance().getDeviceInfo() == null)
            this.finish()
    }

    /**
     * The StringResource for the user field error
     */
    private fun getUserLayoutStringResource(): Int {
        // Any mode value other than the two keys gets the email message, e.g. before the mode has
        // been set.
        return when(currentLoginMode){
            LOGIN_BY_ID -> R.string.employee_id_invalid_error
            LOGIN_BY_EMAIL -> R.string.email_address_invalid_error
            else -> R.string.email_address_invalid_error
        }
    }

    /**
     * The StringResource for the password field error
     */
    private fun getPasswordLayoutStringResource(): Int {
        return when (currentLoginMode) {
            LOGIN_BY_ID -> R.string.employee_pin_invalid_error
            LOGIN_BY_EMAIL -> R.string.password_invalid_error
            else -> R.string.password_invalid_error
        }
    }

    /**
     * The StringResource for sign up button title text
     */
    private fun getSignUpButtonStringResource(): Int {
        return when(currentLoginMode){
            LOGIN_BY_ID -> R.string.email_password_label
            // The label names the mode the button switches to, so email mode shows the ID and PIN
            // label.
            LOGIN_BY_EMAIL -> R.string.id_pin_label
            else -> R.string.id_pin_label
        }
    }

    /**
     * Login Function Clicked
     */
    private fun loginClicked() {

        // Progress stays visible until a failure stream hides it or a success finishes the
        // activity.
        showProgress(true)
        val mContext = this

        //Hide the keyboard if shown
        mContext.hideSoftKeyboard()

        // Only the current mode's credentials are sent; the other mode's view model fields are
        // ignored.
        when(currentLoginMode) {
            LOGIN_BY_ID -> {
                viewModel.tryLoginWithIDPin()
            }
            else -> {
                viewModel.tryLoginWithEmailPwd()
            }
        }
    }

    private val cancellationSignal = CancellationSignal()
    private var hasBioMetrics: Boolean = false

    override fun onDestroy() {
        super.onDestroy()
        cancellationSignal.cancel()
    }

    /**
     * The body is empty, so a system back press does not leave this screen.
     */
    override fun onBackPressed() {}

}
