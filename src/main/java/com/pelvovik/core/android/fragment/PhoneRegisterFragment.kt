/*
 * Lets the user type a six-character code into a hidden EditText that six box TextViews mirror,
 * then submits it as an OtpRequest to registerPhone. The EditText holds the real input; the
 * TextWatcher copies its characters into the boxes, moves the caret and highlight, and enables the
 * button only at exactly six characters. Tapping a box moves the caret there, and a long press
 * pastes the clipboard's digits. On success the returned asset is stored through
 * PersistenceServices and the host activity finishes with RESULT_OK.
 */
package com.pelvovik.core.android.fragment

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.OtpRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import kotlinx.android.synthetic.main.fragment_phone_register.*

class PhoneRegisterFragment : SRBaseFragment() {

    // Boxes in display order: index i shows character i of editText, and both the click handlers
    // and the highlight logic rely on that order.
    private val tvs = mutableListOf<TextView>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugActivity.bindIfEnabledTo(activity, titleTextView)
        DebugActivity.bindDebugAboutTo(activity, versionTextView)

        button.isEnabled = false
        tvs += tv0
        tvs += tv1
        tvs += tv2
        tvs += tv3
        tvs += tv4
        tvs += tv5

        // A tap moves the caret to that box; a long press pastes, and returning true consumes the
        // event so no click follows.
        tvs.forEachIndexed { index, textView ->
            textView.setOnClickListener { goToPosition(index) }
            textView.setOnLongClickListener { pasteFromClipboard(); true }
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateTextViews()
                selectNext()

                // The check is for exactly 6, so a seven-digit text (for example a long paste)
                // leaves the button disabled.
                val complete = editText.text.toString().length == 6
                button.isEnabled = complete
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }
        })

        button.setOnClickListener {
            attemptToSendCode()
        }
    }

    // The index is clamped to the text length, so tapping box 4 while only "12" is entered puts
    // the caret at 2, the first empty box.
    private fun goToPosition(index: Int) {
        val position = index.coerceAtMost(editText.text.length)
        editText.setSelection(position)
        selectNext()
        editText.requestFocus()
        val imm =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)

    }

    // Sets the caret to p2 first, then after(30) selects the single character p1..p2. For "123"
    // with the caret at 1, p1=1 and p2=2, selecting "2"; with the caret at the end, p1=p2=3 and
    // nothing is selected.
    private fun selectNext() {
        val start = editText.selectionStart
        val end = editText.text.length

        val p1 = start.coerceAtMost(end)
        val p2 = if (p1 < end) p1 + 1 else p1

        editText.setSelection(p2)
        activity?.let {
            it.after(30) { editText.setSelection(p1, p2) }
        }

        // selection
        tvs.forEach { it.isSelected = false }
        // After six characters the caret sits at 6, which is past the last box, so no box is
        // highlighted.
        if (start < tvs.size) tvs[start].isSelected = true
    }

    // For "123" the boxes show "1", "2", "3" and three spaces, so boxes for deleted characters are
    // blanked.
    private fun updateTextViews() {
        val text = editText.text.toString()
        tvs.forEachIndexed { index, textView ->
            val charAtIndex = if (index in 0..text.lastIndex) text[index] else ' '
            textView.text = charAtIndex.toString()
        }
    }

    private fun pasteFromClipboard() {
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val primaryClip = clipboard.primaryClip
        // An empty clipboard makes this the string "null", which holds no digits, so nothing is
        // pasted.
        val copiedText = primaryClip?.getItemAt(0)?.text.toString()
        // Drops every non-digit, so "12-34 56" becomes "123456".
        val regex = Regex("[^\\d]")
        val digits = regex.replace(copiedText, "")

        if (digits.isNotEmpty()) {
            editText.setText(digits)
            // 6 is clamped to the text length, so the caret lands after the last pasted digit.
            goToPosition(6)
            Toast.makeText(
                activity,
                getString(R.string.label_pasted_from_clipboard),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Progress is hidden before either branch runs, so it is cleared on both success and failure.
    private fun attemptToSendCode() {

        showProgress(true)

        val code = editText.text.toString()
        val otpRequest = OtpRequest(code)
        NetworkServices.getInstance().assetsAPI.registerPhone(otpRequest).subscribeOnce {
            showProgress(false)
            it.onSuccess { asset ->
                PersistenceServices.getInstance().setDeviceInfo(asset)
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }

            it.onError { error ->
                val errorMessage = if (error is APIError && error.status == 404) {
                    getString(R.string.error_OTP_code_invalid)
                } else {
                    error.localizedMessage
                }

                showSnackBar(errorMessage)
            }
        }
    }
}
