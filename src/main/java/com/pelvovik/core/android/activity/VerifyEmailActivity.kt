/*
 * Shows the address a verification email was sent to, and in resend mode lets the user request
 * that email again through the users API. The builder's resending flag swaps the labels, hides the
 * close button and shows the resend controls. The back, close and login buttons only finish the
 * activity.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.network.UsersAPI
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import kotlinx.android.synthetic.main.activity_verify_email.*

class VerifyEmailActivity : BuiltActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_email)
        appStatePolicy = AppStatePolicy.ALLOW
        // This cast throws unless the activity was started through VerifyEmailActivity.Builder.
        val builder = superBuilder as Builder

        emailTextView.text = builder.email
        if (builder.resending) {
            navTextView.text = getString(R.string.login_label)
            titleTextView.text = getString(R.string.email_verification_label)
        }

        closeButton.visibleOrGone(!builder.resending)
        resendLayout.visibleOrGone(builder.resending)
        val activity = this
        backButton.setOnClickListener { activity.finish() }

        closeButton.setOnClickListener { activity.finish() }
        loginButton.setOnClickListener { activity.finish() }
        resendButton.setOnClickListener {
            // Progress is shown before the request and hidden when its single result arrives,
            // whether it succeeds or fails.
            activity.showProgress(true)
            NetworkServices.getInstance().usersAPI.resendEmailVerification(UsersAPI.UserEmail(builder.email))
                    .subscribeOnceUI { result ->
                activity.showProgress(false)
                result.onSuccess {
                    activity.showSnackBar(activity.getString(R.string.verify_email_success_label))
                    // The activity finishes only after the after(2000) delay, which leaves the
                    // success snackbar on screen until then. On error it stays open, so the user
                    // can resend.
                    activity.after(2000) { activity.finish() }
                }
                result.onError { e ->
                    activity.showSnackBar(e.localizedMessage)
                }
            }
        }
    }

    // resending defaults to false, which keeps the close button and hides the resend controls.
    class Builder(val email: String, val resending: Boolean = false)
        : BuiltActivity.BuilderFor<VerifyEmailActivity>(VerifyEmailActivity::class.java)
}
