/*
 * Runs the sign-up screen. Text from the name, email, password and confirm fields, plus the legal
 * checkbox, is pushed into two view models. Their Boolean streams come back as field errors,
 * password-rule icons and the enabled state of the signup button. Several flags are written by one
 * listener and read by others: newHasFocussed, twoHasFocussed, twoIsValid and minCharReached. Once
 * the password is valid, the rule panel gives way to the confirm field. A successful registration
 * marks the first-time screens as seen, opens the next screen and finishes this one.
 */
package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.doAfterFocusChanged
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.util.setCustomerLinkSpan
import com.pelvovik.core.android.util.showHideError
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.visibleOrNot
import com.pelvovik.core.android.viewmodel.ChangePasswordViewModel
import com.pelvovik.core.android.viewmodel.RegisterUserViewModel
import com.pelvovik.core.android.BaseApplication

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables

import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_register_user.*

class RegisterUserActivity : SRBaseActivity() {
    // Pending task that hides the rule panel. It is kept so that a later invalid emission can
    // cancel it before it fires.
    private var hideTimerTask: TimerTask? = null
    // Set on the first focus of the password field. Until then, emissions from outputNewValid
    // leave the panel visibility untouched.
    private var newHasFocussed = false
    // Set once the confirm field has had focus. Mismatch errors on that field are only shown after
    // this.
    private var twoHasFocussed = false
    // Cached latest value from outputTwoValid, so the text and focus listeners can read the match
    // state synchronously.
    private var twoIsValid = false
    private val changePasswordViewModel = ChangePasswordViewModel()
    // Becomes true once the password length reaches min_chars_password and is never reset in this
    // class. Unmet rule icons then switch from empty to a cross.
    var minCharReached: Boolean = false
    val viewModel: RegisterUserViewModel = RegisterUserViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)
        appStatePolicy = AppStatePolicy.ALLOW
        addViewModels(viewModel, changePasswordViewModel)
        FirstTimeLoginActivity.registerScreenSeen = true
        changePasswordViewModel.setChoosingNotChanging(true)
        register_user_login_button.setOnClickListener {
            startActivity(Intent(this, CustomerLoginActivity::class.java))
            finish()
        }
        viewModel.outputIsFirstNameValid.subscribeUI { valid ->
            val message = if (valid) null else getString(R.string.required_label)
            register_user_first_name_edit_text_layout.showHideError(message)
        }.untilDestroy()
        viewModel.outputIsLastNameValid.subscribeUI { valid ->
            val message = if (valid) null else getString(R.string.required_label)
            register_user_last_name_edit_text_layout.showHideError(message)
        }.untilDestroy()
        // This subscription only clears the email error. The error is set on focus loss below, so
        // it does not appear while the address is still being typed.
        viewModel.outputIsEmailAddressValid.subscribeUI { valid ->
                    if (valid)
                        register_user_email_edit_text_layout.showHideError(null)
                }.untilDestroy()
        register_user_email_edit_text.doAfterFocusChanged { hasFocus ->
            if (!hasFocus && !viewModel.validEmail()) {
                register_user_email_edit_text_layout.showHideError(getString(R.string.required_label))
            }
        }

        // The signup button is enabled only when both models report valid, for example
        // registration true and password false gives false.
        val outputIsValid = checkAllValid(viewModel.outputIsValid, changePasswordViewModel.outputAllValid)
        outputIsValid.subscribe {
            register_user_signup_button.isEnabled = it
        }.untilDestroy()


        register_user_first_name_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                viewModel.setFirstName(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        register_user_last_name_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                viewModel.setLastName(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        register_user_email_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                viewModel.email = editable.toString()
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Clearing focus on the confirm field fires its focus listener, so a pending mismatch
        // error shows as soon as the checkbox is touched.
        register_user_legal_agreement_checkbox.setOnCheckedChangeListener { _, isChecked ->
            register_user_confirm_password_edit_text.clearFocus()
            viewModel.setLegal(isChecked)
        }

        register_user_signup_button.setOnClickListener {
            hideSoftKeyboard()
            // Progress stays on until outputResult emits, where it is turned off for both success
            // and error.
            showProgress(true)
            viewModel.tryRegistration()
        }

        viewModel.outputResult.subscribeUI {
            showProgress(false)
            it.onSuccess {
                FirstTimeLoginActivity.loginScreenSeen = true
                FirstTimeLoginActivity.registerScreenSeen = true
                // For App.TASKER the flow continues to email verification. Every other app goes
                // back to customer login with the email passed as the "email" extra.
                if (BaseApplication.instance.app == App.TASKER) {
                    BaseApplication.instance.launchVerifyEmailActivity(this,
                            viewModel.email)
                } else {
                    val intent = Intent(this, CustomerLoginActivity::class.java)
                    intent.putExtra("email", viewModel.email)
                    startActivity(intent)
                }
                finish()
            }
            it.onError {
                showSnackBar(it.localizedMessage)
            }
        }.untilDestroy()

        this.backButtonView.setOnClickListener { onBackPressed() }

        registerUserLegalAgreementTextView.setCustomerLinkSpan(
                Pair(getString(R.string.legal_terms_and_conditions_label), { _ -> WebViewActivity.withTermsAndConditionsFrom(this) }),
                Pair(getString(R.string.privacy_policy_title), { _ -> WebViewActivity.withPrivacyPolicyFrom(this) }))


        bindValidationToTextView(changePasswordViewModel.outputHasUpper, register_user_password_validation_uppercase_text)
        bindValidationToTextView(changePasswordViewModel.outputHasLower, register_user_password_validation_lowercase_text)
        bindValidationToTextView(changePasswordViewModel.outputSpecials, register_user_password_validation_special_text)
        bindValidationToTextView(changePasswordViewModel.outputHasDigit, register_user_password_validation_number_text)
        bindValidationToTextView(changePasswordViewModel.outputLengthOk, register_user_password_validation_min_chars_text)

        changePasswordViewModel.outputNewValid.subscribeUI {

            // Validity changes before the password field was first focused are ignored, so the
            // panel keeps its layout state.
            if (newHasFocussed ) {
                if (it) {
                    // A valid password hides the rules and reveals the confirm field after 750 ms.
                    // runOnUiThread is needed because TimerTask.run executes on the Timer's own
                    // thread.
                    val timer = Timer()
                    val task = object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                validationLayout.visibleOrNot(false)
                                register_user_confirm_password_edit_text_layout.visibleOrGone(true)
                            }
                        }
                    }
                    timer.schedule(task, 750L)
                    hideTimerTask = task
                } else {
                    // The password became invalid again. Cancelling the pending hide keeps the
                    // panel from disappearing mid-edit. The rules are shown again and the confirm
                    // field is hidden.
                    hideTimerTask?.cancel()
                    hideTimerTask = null
                    validationLayout.visibleOrNot(true)
                    register_user_confirm_password_edit_text_layout.visibleOrGone(false)
                }
            }
        }.untilDestroy()
        register_user_password_edit_text.doAfterFocusChanged { hasFocus ->
            if (hasFocus &&  !newHasFocussed) {
                newHasFocussed = true
                validationLayout.visibleOrNot(true)
            }
            if (hasFocus)
                // After 150 ms, the scroll view moves so that its top offset equals the bottom of
                // the email layout, bringing the password area up.
                after(150L) {
                    register_user_main_layout.smoothScrollTo(0, register_user_email_edit_text_layout.bottom)
                }
        }

        register_user_password_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val text = editable.toString()
                // Example: with a minimum of 8, typing the 8th character sets the flag, and
                // deleting characters afterwards does not clear it.
                if(text.length >= resources.getInteger(R.integer.min_chars_password)) {
                    minCharReached = true
                }
                // The password goes to both models: the change-password model drives the rule
                // checks and the register model holds the value for registration.
                changePasswordViewModel.setPasswordNew(text)
                viewModel.setPassword(text)
                // Once the confirm field has been visited, editing the first password re-shows or
                // clears the mismatch error using the cached twoIsValid.
                if (twoHasFocussed) {
                    register_user_confirm_password_edit_text_layout.showHideError(if (twoIsValid) null else getString(R.string.error_passwords_mismatch))
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        changePasswordViewModel.outputTwoValid.subscribe {
            twoIsValid = it
        }.untilDestroy()

        register_user_confirm_password_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val text = editable.toString()
                changePasswordViewModel.setPasswordTwo(text)
                // While typing, the error is only cleared. A mismatch is reported on focus loss
                // instead, so partial input is not flagged.
                if (twoIsValid)
                    register_user_confirm_password_edit_text_layout.showHideError(null)
            }

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        register_user_confirm_password_edit_text.doAfterFocusChanged { hasFocus ->
            if (hasFocus) {
                twoHasFocussed = true
            }
            // On leaving a confirm field that was focused at least once, a mismatch error is shown
            // if the two passwords differ.
            if (!hasFocus && twoHasFocussed) {
                if (!twoIsValid)
                    register_user_confirm_password_edit_text_layout.showHideError(getString(R.string.error_passwords_mismatch))
            }
        }
    }

    // combineLatest emits only after both sources have emitted, ANDing their latest values.
    // distinctUntilChanged drops repeated results.
    private fun checkAllValid(o1: Observable<Boolean>, o2: Observable<Boolean>): Observable<Boolean> {
        return Observables.combineLatest(o1, o2) { t1, t2 -> t1 && t2 }.distinctUntilChanged()
    }

    private fun bindValidationToTextView(observable: Observable<Boolean>,
                                         textView: TextView) {
        // A met rule shows a tick. An unmet rule shows a cross once minCharReached is true,
        // otherwise an empty icon. An icon only refreshes when its own observable emits, so
        // reaching the minimum does not by itself redraw the other rules.
        observable.subscribeUI {
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    if (it) R.drawable.icon_tick_s else (if (minCharReached) R.drawable.icon_cross_s else R.drawable.icon_empty_s),
                    0, 0, 0)
        }.untilDestroy()
    }
}
