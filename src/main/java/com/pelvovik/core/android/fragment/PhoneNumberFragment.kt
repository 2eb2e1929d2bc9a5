/*
 * Collects a phone number from two fields, a dial code and a number, prefilled from the stored
 * user, and sends it to the backend so that a one-time code is texted to it. Each edit rechecks
 * the number and turns the parent's progress control on or off. When the parent asks to move on,
 * the number is written to the hosting PhoneVerifyActivity and then sent with smsOtp. Success
 * confirms progress to the parent. Failure shows a snackbar and leaves the control enabled.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PhoneVerifyActivity
import com.pelvovik.core.android.helper.ProgressChild
import com.pelvovik.core.android.helper.ProgressParent
import com.pelvovik.core.android.model.entity.PhoneNumber
import com.pelvovik.core.android.model.network.VerifyPhoneRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * First page of the phone verification flow: takes the phone number, hands it to the
 * [PhoneVerifyActivity] and asks the backend to send a one-time code to it.
 */
class PhoneNumberFragment : SRBaseFragment(), ProgressChild {
    /**
     * One instance serves the fragment; its usersAPI carries the smsOtp request.
     */
    private val networkServices = NetworkServices.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_number, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts from the number the stored user already has, if any.
        val current = PersistenceServices.getInstance().userUnmodified?.general?.phoneNumber
        // With no stored number the field starts with just "+", which phoneNumber() still counts
        // as a missing dial code.
        requireView().findViewById<EditText>(R.id.prefixEditText).setText(current?.prefix ?: "+")
        requireView().findViewById<EditText>(R.id.numberEditText).setText(current?.number)

        // One watcher serves both fields; only the text after an edit matters, so the other two
        // callbacks are empty.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                ProgressParent.enableProgress(this@PhoneNumberFragment, phoneNumber() != null)
            }
        }
        // The watchers are added after the prefill, so setText above does not fire them; the call
        // after this sets the starting state instead.
        requireView().findViewById<EditText>(R.id.prefixEditText).addTextChangedListener(watcher)
        requireView().findViewById<EditText>(R.id.numberEditText).addTextChangedListener(watcher)
        ProgressParent.enableProgress(this, phoneNumber() != null)
    }

    /**
     * The number typed so far, or null while the dial code (more than the "+") or the number is
     * missing.
     */
    private fun phoneNumber(): PhoneNumber? {
        // Both parts are trimmed, so " +44 " becomes "+44". A dial code of "+" alone, or an empty
        // number, reaches fromPrefixAndNumber as null.
        val prefix = requireView().findViewById<EditText>(R.id.prefixEditText).text.toString().trim()
        val number = requireView().findViewById<EditText>(R.id.numberEditText).text.toString().trim()
        return PhoneNumber.fromPrefixAndNumber(
            prefix.takeIf { it.removePrefix("+").isNotEmpty() },
            number.ifEmpty { null }
        )
    }

    override fun parentRequestsProgress() {
        attemptToSendNumber()
    }

    private fun attemptToSendNumber() {
        // An incomplete number sends nothing. The watchers keep the control disabled in that case
        // anyway.
        val phone = phoneNumber() ?: return
        // The code page reads the number from the activity, for verifying and for resending.
        (activity as? PhoneVerifyActivity)?.phoneNumber = phone
        // Progress is shown before the request and hidden first thing in the callback, whether the
        // request succeeded or failed.
        showProgress(true)
        networkServices.usersAPI.smsOtp(VerifyPhoneRequest(phone)).subscribeOnceUI {
            showProgress(false)
            // Confirming lets the parent go on to the next page, which reads the number stored on
            // the activity above.
            it.onSuccess { ProgressParent.confirmProgress(this) }
            it.onError { error ->
                showSnackBar(error)
                // The number stays as typed, so it can be sent again.
                ProgressParent.enableProgress(this, true)
            }
        }
    }
}
