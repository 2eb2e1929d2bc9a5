/*
 * Lets the user ask for account deletion through the users API, showing progress during the call.
 * Success turns the button into a "done" action and shows the title text. Failure shows the error
 * in a snackbar.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone

class AccountDeletionActivity : BuiltActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_deletion)
        appStatePolicy = AppStatePolicy.HANDLE

        findViewById<Button>(R.id.requestButton).setOnClickListener {
            // Progress is turned off inside the callback before checking the result, so it clears
            // on both success and error.
            showProgress(true)
            NetworkServices.getInstance().usersAPI.requestDeletion().subscribeOnceUI { result ->

                showProgress(false)

                result.onSuccess {
                    findViewById<TextView>(R.id.titleTextView).visibleOrGone(true)
                    findViewById<Button>(R.id.requestButton).apply {
                        text = getString(R.string.done_action)
                        // Replaces the request listener, so a second tap closes the screen instead
                        // of sending another deletion request.
                        setOnClickListener { finish() }
                    }
                }
                result.onError {
                    showSnackBar(it.localizedMessage)
                }
            }
        }
    }

    /**
     * Ties the generic BuiltActivity builder to this activity's class.
     */
    class Builder: BuiltActivity.BuilderFor<AccountDeletionActivity>(AccountDeletionActivity::class.java)
}
