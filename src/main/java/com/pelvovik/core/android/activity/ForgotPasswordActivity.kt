/*
 * Lets the user ask for a password reset email. The email field is checked after every edit and
 * when it loses focus, and the result turns the submit button on or off. Submit sends a
 * ForgotPasswordRequest through the users API while a progress indicator is shown. Success opens a
 * SuccessActivity whose finish callback also closes this screen, and an error shows its localized
 * message in a snack bar.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.ImageButton
import com.google.android.material.textfield.TextInputLayout
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ValidationHelper
import com.pelvovik.core.android.model.network.ForgotPasswordRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.view.StubbornEditText

class ForgotPasswordActivity : SRBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        appStatePolicy = AppStatePolicy.ALLOW

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            onBackPressed()
        }

        findViewById<StubbornEditText>(R.id.emailEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Each edit re-checks the address without an error message, so the button follows
                // the text and no error appears while the user is still typing.
                validate()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }
        })

        // Leaving the field is the point where an invalid address gets its error message shown.
        findViewById<StubbornEditText>(R.id.emailEditText).setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) validate(true)
        }

        findViewById<Button>(R.id.submitButton).setOnClickListener {
            tryRequest()
        }

        // Runs once at start so the button's enabled state matches whatever text the field holds
        // on first display.
        validate()
    }

    //region UI Behaviour
    private fun validate(withError: Boolean = false) {
        val email = findViewById<StubbornEditText>(R.id.emailEditText).text.toString()
        val valid = ValidationHelper.instance.validateEmailAddress(email)

        findViewById<Button>(R.id.submitButton).isEnabled = valid

        // The error is set only when asked for. An invalid check without withError leaves any
        // earlier error in place, and only a valid address clears it.
        if (withError && !valid) {
            findViewById<TextInputLayout>(R.id.emailLayout).error =
                getString(R.string.error_forgot_password_email_address_invalid)
        }

        if (valid) {
            findViewById<TextInputLayout>(R.id.emailLayout).error = null
        }
    }

    private fun tryRequest() {
        val email = findViewById<StubbornEditText>(R.id.emailEditText).text.toString()

        showProgress(true)
        NetworkServices.getInstance().usersAPI.forgotPassword(ForgotPasswordRequest(email)).subscribeOnceUI { rs ->
            rs.onSuccess { showSuccess(email) }
            rs.onError { showSnackBar(it.localizedMessage) }
            // Runs after either outcome, so the progress indicator is hidden whether the request
            // succeeded or failed.
            showProgress(false)
        }
    }

    fun showSuccess(email: String) {
        SuccessActivity.Builder().apply {
            navResId = R.string.title_activity_forgot_password
            titleResId = R.string.email_sent_title
            message = getString(R.string.forgot_password_success_label, email)
            onFinish = {
                finish()
            }
        }.startFrom(this)
    }

    //endregion
}
