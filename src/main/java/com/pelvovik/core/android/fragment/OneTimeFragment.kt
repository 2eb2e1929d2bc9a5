/*
 * Collects a six-digit one-time code in a single EditText, mirrors it into six TextViews, and
 * verifies it over the network when the parent flow asks to progress. Each text change refreshes
 * the boxes, moves the selection one digit forward and tells ProgressParent whether progress is
 * allowed. When the parent calls parentRequestsProgress, the code and the phone number from
 * PhoneVerifyActivity are posted. On success the cached user is marked phone-verified and progress
 * is confirmed. Tapping a box moves the cursor there, long-pressing pastes digits from the
 * clipboard, and the resend link requests a new SMS and clears the input.
 */
package com.pelvovik.core.android.fragment

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.PhoneVerifyActivity
import com.pelvovik.core.android.helper.ProgressChild
import com.pelvovik.core.android.helper.ProgressParent
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.VerifyPhoneRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class OneTimeFragment: SRBaseFragment(), ProgressChild {
    /**
     * Holds the six digit boxes in order, so a box's index equals the character position it shows.
     */
    private val tvs = mutableListOf<TextView>()
    private val networkServices = NetworkServices.getInstance()

    /**
     * Null when the host activity is not a PhoneVerifyActivity, and in that case both network
     * calls throw.
     */
    private val phoneNumber get() = (activity as? PhoneVerifyActivity?)?.phoneNumber

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_one_time, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val views = arrayOf<TextView>(
            requireView().findViewById(R.id.tv0),
            requireView().findViewById(R.id.tv1),
            requireView().findViewById(R.id.tv2),
            requireView().findViewById(R.id.tv3),
            requireView().findViewById(R.id.tv4),
            requireView().findViewById(R.id.tv5)
        )
        // Cleared first so a recreated view does not keep boxes from an earlier view in the list.
        tvs.clear()
        tvs.addAll(views)

        tvs.forEachIndexed { index, view1 ->
            view1.setOnClickListener { goToPosition(index) }
            view1.setOnLongClickListener {
                // Long-pressing any box pastes, and returning true consumes the event.
                pasteFromClipboard()
                true
            }
        }

        requireView().findViewById<TextView>(R.id.resendTextView).setOnClickListener { attemptToResendCode() }

        requireView().findViewById<EditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateTextViews()
                selectNext()

                // Progress is enabled only at exactly six characters, so deleting a digit from a
                // full code disables it again.
                val shouldEnableProgress =
                    requireView().findViewById<EditText>(R.id.editText).text.toString().length == 6
                ProgressParent.enableProgress(this@OneTimeFragment, shouldEnableProgress)
            }
        })

    }

    private fun goToPosition(position: Int) {
        // Clamped so tapping past the typed text lands at its end; for example, with "12" typed,
        // tapping box 4 puts the cursor at 2.
        val pos = position.coerceAtMost(requireView().findViewById<EditText>(R.id.editText).text.length)
        requireView().findViewById<EditText>(R.id.editText).setSelection(pos)
        selectNext()
        requireView().findViewById<EditText>(R.id.editText).requestFocus()

        // Show keyboard
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(requireView().findViewById<EditText>(R.id.editText), 0)
    }

    private fun selectNext() {
        // Move the cursor one digit forward
        val lName = requireView().findViewById<EditText>(R.id.editText)
        val selStart = lName.selectionStart
        val textLen = requireView().findViewById<EditText>(R.id.editText).text.length
        val newPos = minOf(selStart, textLen)
        // Advances one position unless the cursor is already at the end; for example, cursor 2 in
        // "1234" gives newPos 2 and pos 3.
        val pos = if (newPos < textLen) newPos + 1 else newPos
        requireView().findViewById<EditText>(R.id.editText).setSelection(pos)

        // Select the current digit after a short delay
        val selStart2 = newPos
        val pos2 = pos
        // After the delay, selects from newPos to pos so the digit under the cursor is
        // highlighted; at the end of the text the range is empty.
        activity?.after(30) {
            requireView().findViewById<EditText>(R.id.editText).setSelection(selStart2, pos2)
        }

        // Make sure the right text box is selected
        tvs.forEach { it.isSelected = false }
        // Highlights the box at the original selection start, and no box is highlighted once the
        // cursor reaches position 6.
        if (selStart < tvs.size) tvs[selStart].isSelected = true

    }

    private fun updateTextViews() {
        // The six padding spaces make chars[index] exist for every box; for example, "12" shows in
        // boxes 0 and 1 and leaves boxes 2 to 5 blank.
        val chars = requireView().findViewById<EditText>(R.id.editText).text.toString() + "      "
        tvs.forEachIndexed { index, textView -> textView.text = chars[index].toString() }
    }

    private fun pasteFromClipboard() {
        val clipboard = activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val pasteData = clipboard.primaryClip?.getItemAt(0)?.text ?: ""
        // Strips every non-digit, so "12-34 56" becomes "123456"; if no digits remain, nothing
        // changes.
        val cleaned = pasteData.toString().replace("[^\\d]".toRegex(), "")
        if (cleaned.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editText).setText(cleaned)
            // goToPosition clamps 6 to the pasted length, so the cursor ends after the last pasted
            // digit.
            goToPosition(6)
            Toast.makeText(activity, getString(R.string.label_pasted_from_clipboard), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Empties the input and moves the cursor back to the first box; it is also called after a
     * successful resend.
     */
    fun clearCode() {
        requireView().findViewById<EditText>(R.id.editText).setText("")
        goToPosition(0)
    }

    /**
     * Progress is confirmed only later, inside the verification callback, and only if verification
     * succeeds.
     */
    override fun parentRequestsProgress() {
        attemptToSendCode()
    }

    private fun attemptToSendCode() {

        val code = requireView().findViewById<EditText>(R.id.editText).text.toString()
        val phone = phoneNumber ?: throw Exception("Got to post OTP with no phone number.")
        // Turned on before the request and turned off in the callback before either outcome is
        // handled.
        showProgress(true)
        networkServices.usersAPI.verifyPhone(VerifyPhoneRequest(phone, code)).subscribeOnceUI {
            showProgress(false)
            it.onSuccess {
                val userUnmodified = PersistenceServices.getInstance().userUnmodified
                // Copies the cached user with the verified phone number and phoneVerified set,
                // creating default Verifications when none exist; nothing is saved when there is
                // no cached user.
                val updatedUser = userUnmodified?.copy(
                    general = userUnmodified.general?.copy(phoneNumber = phone),
                    details = userUnmodified.details?.copy(
                        verifications =
                        (userUnmodified.details?.verifications ?: User.Details.Verifications())
                            .copy(phoneVerified = true)))
                updatedUser?.let { user -> PersistenceServices.getInstance().setUser(user) }
                ProgressParent.confirmProgress(this)

            }
            it.onError {
                // A 422 status is reported as an incorrect code, and any other error is shown as
                // it is.
                if ((it as? APIError)?.status == 422)
                    showSnackBar(R.string.one_time_error_incorrect_code_label)
                else
                    showSnackBar(it)
            }

        }
    }

    private fun attemptToResendCode() {

        val phone = phoneNumber ?: throw Exception("Tried to resend OTP with no phone number.")
        showProgress(true)
        // The request carries only the phone number.
        networkServices.usersAPI.smsOtp(VerifyPhoneRequest(phone)).subscribeOnceUI {
            showProgress(false)
            it.onSuccess {
                DialogActivity.OldBuilder().apply {
                    title = getString(R.string.label_sms_sent)
                    message = getString(R.string.label_check_phone)
                    startFrom(this@OneTimeFragment)
                }
                // Clears the previous code so the new one starts from the first box.
                clearCode()
            }
            it.onError { showSnackBar(it) }

        }
    }

}
