/*
 * Runs a two-page phone verification flow: first the number page, then the one-time code page.
 * Leaving before the first page finishes the activity. Passing the last page opens SuccessActivity
 * with the verified number, and finishing that screen finishes this one with OK. phoneNumber must
 * be set before the last page is passed, or the flow throws.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle

import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.OneTimeFragment
import com.pelvovik.core.android.fragment.PhoneNumberFragment
import com.pelvovik.core.android.model.entity.PhoneNumber

class PhoneVerifyActivity : PagedFlowActivity() {
    var phoneNumber: PhoneNumber? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = getString(R.string.phone_verification_title)
    }

    /**
     * When currentPage is 1 the button reads verify_label, and every other page gets the other
     * label.
     */
    override fun buttonText(): Int = when (this.currentPage) {
        1 -> R.string.verify_label
        else ->  R.string.label_trip_finished_submit_feedback_action
    }

    override fun indicatorIsVisible(): Boolean = false

    override fun setFragments() {
        fragments.add(PhoneNumberFragment())
        fragments.add(OneTimeFragment())
    }

    override fun whenNavigatingBeforeFirst() {
        finish()
    }

    override fun whenNavigatingAfterLast() {
        // Reaching success without a phone number is treated as an error, not shown with a blank
        // number.
        val phoneNumber = phoneNumber ?: throw Exception("Got to success screen with no phone number.")
        SuccessActivity.Builder()
            .nav(R.string.phone_verification_title)
            .title(R.string.completed_label)
            .message(getString(R.string.label_phone_verified, phoneNumber.fullPhoneNo()))
            .onFinish { finishWithOK() }
            .startFrom(this)
    }

    /**
     * This clears the code only if a second fragment exists and is a OneTimeFragment. Otherwise it
     * does nothing.
     */
    fun clearOTP() {
        (fragments.getOrNull(1) as? OneTimeFragment)?.clearCode()
    }
}
