/*
 * Places a phone call either to a number passed through its Builder or to the user's security
 * company, fetching that company from the users API when RegionManager has none cached. onCreate
 * reads the builder, and every path stores a dial URL in dialUrl before calling tryCall. tryCall
 * checks the CALL_PHONE permission: if it is granted, reallyTryCall starts ACTION_CALL; if not, it
 * asks for it, and onRequestPermissionsResult calls on grant or falls back to ACTION_DIAL. When no
 * number can be found, a snackbar is shown and the activity finishes 3000 ms later.
 */
package com.pelvovik.core.android.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.PhoneNumber
import com.pelvovik.core.android.service.DistressManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

/**
 * If no number is set, will use the security company's number
 */
class CallActivity : BuiltActivity() {
    class Builder : BuiltActivity.BuilderFor<Builder>(CallActivity::class.java) {
        var phoneNumber: PhoneNumber? = null
        var divertToOperations: Boolean = false
    }

    private lateinit var dialUrl: String
    private var divertToOperations: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The progress indicator stays up until the activity finishes, because every path ends in
        // finish().
        showProgress(true)

        // The cast assumes the activity was started through CallActivity.Builder; any other
        // builder throws ClassCastException here.
        divertToOperations = (superBuilder as Builder).divertToOperations

        (superBuilder as Builder).phoneNumber?.dialUrl()?.let {
            dialUrl = it
            tryCall()
            // This return skips the security company lookup when the caller gave a number that can
            // be dialled.
            return
        }

        tryCallSecurityCompany()
    }

    private fun tryCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // onRequestPermissionsResult handles the answer without checking request code 1.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
        } else {
            reallyTryCall()
        }
    }

    private fun reallyTryCall() {
        // finish() runs before the call starts, so this screen is gone when the user comes back
        // from the dialler.
        finish()
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse(dialUrl))
        startActivity(callIntent)
    }

    private fun reallyTryDial() {
        finish()
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(dialUrl))
        startActivity(callIntent)
    }

    private fun tryCallSecurityCompany() {
        RegionManager.getInstance().securityCompany?.let {
            tryCallCachedSecurityCompany()
            return
        }

        // If there is no stored user, no general section or no company id, the activity ends
        // without a network request.
        val securityCompanyId = PersistenceServices.getInstance().user?.general?.securityCompanyId ?: return finishWithNoNumber()

        NetworkServices.getInstance().usersAPI.getSecurityCompany(securityCompanyId).subscribeOnceUI {
            it.onSuccess {
                RegionManager.getInstance().setSecurityCompany(it)
            }
            // This runs on failure too; the cache is then still empty, so the call ends in
            // finishWithNoNumber.
            tryCallCachedSecurityCompany()
        }
    }

    private fun tryCallCachedSecurityCompany() {
        val securityCompany = RegionManager.getInstance().securityCompany ?: return finishWithNoNumber()
        // The operations number is chosen if the app flag is set, a distress is active, or the
        // builder asked for it; for example, with no flag, no distress and divertToOperations
        // false, bookingPhone is used.
        val operationsIfExists = BaseApplication.instance.appFlags.phoneCallsShouldUseOperationsNumber || DistressManager.getInstance().activeDistress != null
        val phoneNumberToCall = if (operationsIfExists || divertToOperations) securityCompany.operationPhone else securityCompany.bookingPhone
        // A missing phone or dial URL reaches tryToCallString as null, which ends in
        // finishWithNoNumber.
        phoneNumberToCall?.dialUrl().let { tryToCallString(it) }
    }

    private fun finishWithNoNumber() {
        showSnackBar(getString(R.string.error_could_not_obtain_phone_number))
        // The delay leaves the snackbar on screen before the activity closes.
        after(3000) { finish() }
    }

    private fun tryToCallString(dialUrl: String?) {
        dialUrl?.let {
            this.dialUrl = it
            tryCall()
        } ?: finishWithNoNumber()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // If request is cancelled, the result arrays are empty
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            reallyTryCall()
        } else {
            reallyTryDial()
        }
    }
}
