package com.pelvovik.core.android.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.PersistenceServices

/**
 * Onboarding entry screen that sends the user to login or registration and closes itself once they
 * are signed in or have already visited both screens.
 */
class FirstTimeLoginActivity : SRBaseActivity() {

    companion object {
        private const val SP_KEY_ALREADY_SEEN_GET_STARTED = "sharedPreferences.alreadySeenGetStarted"

        fun getAlreadySeenGetStarted() = PersistenceServices.getInstance().getBoolean(SP_KEY_ALREADY_SEEN_GET_STARTED, false)
        fun setAlreadySeenGetStarted(alreadySeen: Boolean) = PersistenceServices.getInstance().putBoolean(SP_KEY_ALREADY_SEEN_GET_STARTED, alreadySeen)
        /**
         * If the state variable for whether the Login Screen has been seen
         * in the current loop of First Time Login is true, and the Register
         * screen has been seen in the same loop, both have been interacted
         * with and the user is unauthenticated, so the user needs to go back
         *
         *
         * Sharing the data between both when visiting the login screen but
         * displaying it for the register screen
         */
        var loginScreenSeen: Boolean = false
        var registerScreenSeen: Boolean = false
    }

    /**
     * Runs whenever the launched login or register screen returns, whatever its result code, so
     * the checks below read shared state rather than the result.
     */
    private val logInSignUpLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Both flags are set outside this file by the login and register screens, so this only
        // closes after the user has visited both in one loop.
        if (loginScreenSeen && registerScreenSeen) {
            finish()
        }

        // if the user is logged in at all, need to finish the screen and return to the coordinator
        PersistenceServices.getInstance().user?.let { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_firsttime)
        appStatePolicy = AppStatePolicy.ALLOW

        findViewById<Button>(R.id.logInButton).setOnClickListener {
            // Each button starts a new loop, so both flags are cleared before launching, otherwise
            // a previous visit would close this screen too early.
            loginScreenSeen = false
            registerScreenSeen = false
            logInSignUpLauncher.launch(Intent(this, CustomerLoginActivity::class.java))
        }

        findViewById<Button>(R.id.signUpButton).setOnClickListener {
            loginScreenSeen = false
            registerScreenSeen = false
            logInSignUpLauncher.launch(Intent(this, RegisterUserActivity::class.java))
        }

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
    }
}
