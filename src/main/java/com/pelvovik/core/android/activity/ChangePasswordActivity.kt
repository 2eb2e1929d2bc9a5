/*
 * The three text fields feed every change into ChangePasswordViewModel. The screen only reacts to
 * the view model's outputs: rule icons, the confirm-field error, the submit button's enabled
 * state, progress, errors and success. The submit button triggers attemptChangePassword, and a
 * success opens the success screen.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.hideSoftKeyboard
import com.pelvovik.core.android.viewmodel.ChangePasswordViewModel
import io.reactivex.Observable

/**
 * Changes the signed-in user's password: the current password, a new one that passes the rules
 * ticked off below it, and the new one again. ChangePasswordViewModel checks the fields and sends
 * the change; a success screen ends the flow.
 */
class ChangePasswordActivity : SRBaseActivity() {

    /**
     * Created with the activity and registered through addViewModels before any output is
     * subscribed.
     */
    private val viewModel = ChangePasswordViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        addViewModels(viewModel)

        val currentEditText = findViewById<EditText>(R.id.currentPasswordEditText)
        val newEditText = findViewById<EditText>(R.id.newPasswordEditText)
        val confirmEditText = findViewById<EditText>(R.id.confirmPasswordEditText)
        val submitButton = findViewById<Button>(R.id.submitButton)

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { onBackPressed() }

        // Each rule label shows a tick while its output is true and a cross otherwise.
        bindValidationToTextView(viewModel.outputHasUpper, R.id.uppercaseTextView)
        bindValidationToTextView(viewModel.outputHasLower, R.id.lowercaseTextView)
        bindValidationToTextView(viewModel.outputSpecials, R.id.specialTextView)
        bindValidationToTextView(viewModel.outputHasDigit, R.id.numberTextView)
        bindValidationToTextView(viewModel.outputLengthOk, R.id.minCharsTextView)

        // A mismatch is only reported once something has been typed in the confirm field.
        viewModel.outputTwoValid.subscribeUI {
            // A valid pair, or an empty confirm field, clears the error.
            confirmEditText.error =
                if (it || confirmEditText.text.isEmpty()) null else getString(R.string.error_passwords_mismatch)
        }.untilDestroy()

        // The button stays disabled until every field is valid, so the view model only sends
        // checked passwords.
        submitButton.isEnabled = false
        viewModel.outputAllValid.subscribeUI { submitButton.isEnabled = it }.untilDestroy()

        // Every text change passes the whole current text, so the view model holds the latest
        // value of each field after each edit.
        currentEditText.doAfterTextChanged { viewModel.setPasswordOld(it.toString()) }
        newEditText.doAfterTextChanged { viewModel.setPasswordNew(it.toString()) }
        confirmEditText.doAfterTextChanged { viewModel.setPasswordTwo(it.toString()) }

        submitButton.setOnClickListener {
            hideSoftKeyboard()
            viewModel.attemptChangePassword()
        }

        // Progress follows outputIsTrying for the whole attempt; failures arrive as a snackbar and
        // leave the fields filled in for another try.
        viewModel.outputIsTrying.subscribeUI { showProgress(it) }.untilDestroy()
        viewModel.outputError.subscribeUI { showSnackBar(it) }.untilDestroy()
        viewModel.outputSuccess.subscribeUI { showSuccess() }.untilDestroy()
    }

    /**
     * Nav, title and message are string resources for the shared success screen.
     */
    private fun showSuccess() {
        SuccessActivity.Builder()
            .nav(R.string.change_password_title)
            .title(R.string.password_changed_title)
            .message(R.string.password_changed_label)
            // Closing the success screen also closes this one, so the user does not land back on
            // the form.
            .onFinish { finish() }
            .startFrom(this)
    }

    /**
     * Sets only the start (left) drawable slot; the top, right and bottom slots are cleared by
     * passing 0.
     */
    private fun bindValidationToTextView(observable: Observable<Boolean>, textViewId: Int) {
        val textView = findViewById<TextView>(textViewId)
        observable.subscribeUI {
            textView.setCompoundDrawablesWithIntrinsicBounds(
                if (it) R.drawable.icon_tick_s else R.drawable.icon_cross_s, 0, 0, 0)
        }.untilDestroy()
    }
}
