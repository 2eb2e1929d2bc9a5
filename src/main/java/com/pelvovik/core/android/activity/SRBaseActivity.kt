/*
 * A base activity that keeps each screen in a valid app state on every resume. It checks the
 * fine-location permission first and then the login state, and depending on appStatePolicy it
 * opens a permission or login flow or closes the activity. Rx subscriptions registered with
 * untilDestroy and view models added with addViewModels are released in onDestroy. Before the base
 * context is attached it applies the locale of the chosen translation. It also offers a progress
 * overlay that blocks back presses, snackbars, and errors shown either as an image dialog or as
 * text.
 */
package com.pelvovik.core.android.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.transition.Fade
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.LocalUtil
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.onMainThread
import com.pelvovik.core.android.view.ActionSnackbar
import com.pelvovik.core.android.viewmodel.BaseViewModel
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale

abstract class SRBaseActivity: AppCompatActivity() {

    /**
     * Read on every resume by checkState, so a subclass must set it before its first onResume for
     * the policy to apply from the start.
     */
    protected var appStatePolicy: AppStatePolicy = AppStatePolicy.FINISH

    /**
     * Disposed once in onDestroy; RxJava disposes anything added to an already disposed
     * CompositeDisposable at once instead of keeping it.
     */
    private val _disposablesUntilDestroyed = CompositeDisposable()

    protected val disposablesUntilDestroyed: CompositeDisposable
        get() = _disposablesUntilDestroyed

    /**
     * View models whose onDestroy is called from this activity's onDestroy.
     */
    private val _viewModels = ArrayList<BaseViewModel>()

    private var progressView: View? = null

    protected fun finishWithOK() = finishWithResult(Activity.RESULT_OK)
    protected fun finishWithOKAndData(data: Intent) = finishWithResult(Activity.RESULT_OK, data)

    /**
     * With null data the one-argument setResult is used, otherwise the data is passed along; the
     * activity finishes in both cases.
     */
    protected fun finishWithResult(resultCode: Int, data: Intent? = null) {
        data?.also {
            setResult(resultCode, it)
        } ?: setResult(resultCode)
        finish()
    }

    /**
     * The list is not deduplicated, so passing the same view model twice stores it twice and its
     * onDestroy runs twice.
     */
    protected fun addViewModels(vararg baseViewModels: BaseViewModel) {
        baseViewModels.forEach { vm ->
            _viewModels += vm

            vm.outputLogVerbose.subscribe { log(it) }.untilDestroy()
        }
    }

    /**
     * The returned Disposable is not tracked here, so callers should chain untilDestroy or dispose
     * it themselves.
     */
    fun <T> Observable<T>.subscribeUI(block: (T)->Unit): Disposable {
        return onMainThread().subscribe { block(it) }
    }

    fun Disposable.untilDestroy() {
        _disposablesUntilDestroyed.add(this)
    }

    /**
     * The login check runs only once the permission is granted, so a missing permission postpones
     * it to a later resume.
     */
    protected open fun checkState() {
        if (!checkLocationServicesState())
            return

        checkLoggedInState()
    }

    protected fun checkLocationServicesState(): Boolean {
        val success = isLocationPermissionGranted()
        // Skipping the request while finishing keeps the permission screen from opening over an
        // activity that is already closing.
        if (!success && !isFinishing) {
            correctLocationServicesState()
        }
        return success
    }

    /**
     * Result launchers must be registered before the activity is started, which a property
     * initializer satisfies.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // HANDLE and FINISH react to the result; under ALLOW the activity stays open
            // even if the permission is still missing.
            if (appStatePolicy == AppStatePolicy.ALLOW)
                return@registerForActivityResult

            when (it.resultCode) {
                // Only a cancelled result with the permission still missing closes the activity;
                // any other result is left to the next onResume check.
                RESULT_CANCELED -> if (!isLocationPermissionGranted()) {
                    finish()
                }
            }
        }

    private fun correctLocationServicesState() {
        Intent(this, LocationPermissionRequestActivity::class.java).also {
            locationPermissionLauncher.launch(it)
        }
    }

    /**
     * The location check in checkState ignores the policy, but here ALLOW skips the login check
     * entirely. Example: with HANDLE and no login, the application is asked to correct the state
     * unless the activity is finishing.
     */
    protected fun checkLoggedInState() {
        if (appStatePolicy == AppStatePolicy.ALLOW) return

        val success = PersistenceServices.getInstance().isLoggedIn
        if (!success) {
            if (appStatePolicy == AppStatePolicy.HANDLE && !isFinishing) {
                BaseApplication.instance.correctLoggedInState(this)
            }
            if (appStatePolicy == AppStatePolicy.FINISH) {
                finish()
            }
        }
    }

    /**
     * A cancelled login closes the activity. Any other result recreates it, which runs
     * attachBaseContext again, so the locale is re-read for the newly stored user.
     */
    val loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_CANCELED)
            finish()
        else
            recreate()
    }

    fun isLocationPermissionGranted(): Boolean {
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun isPermissionGranted(permission: String): Boolean {
        val check = ActivityCompat.checkSelfPermission(this, permission)
        return check == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("Created")

        // check if Activity is a Debuggable
        if (this is Debuggable)
            this.debugSubscribe()
    }

    override fun onResume() {
        super.onResume()
        log("Resumed")
        // The manager is told about the resume before checkState, because checkState may finish
        // the activity.
        ActivityManager.getInstance().onResume(this)
        checkState()
    }

    override fun onPause() {
        ActivityManager.getInstance().onPause(this)
        super.onPause()
        log("Paused")
    }

    override fun onDestroy() {
        super.onDestroy()

        log("Disposing of ${_disposablesUntilDestroyed.size()} observers.")

        // View models are destroyed only after the subscriptions have been disposed.
        _disposablesUntilDestroyed.dispose()

        _viewModels.forEach {
            log("Calling onDestroy for $it")
            it.onDestroy()
        }

        // check if Activity is a Debuggable
        if (this is Debuggable)
            this.debugUnsubscribe()

        log("Destroyed")
    }

    protected fun useFadeTransition() {
        val window: Window = window
        // Android requires requestFeature to be called before any content is set, so this must run
        // before setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

        // set the enter and exit transitions
        val transition: Transition = Fade()
        window.enterTransition = transition
        window.exitTransition = transition
    }

    /**
     * When true, the overlay is added once to the root view; further true calls return while it is
     * shown. When false, the current overlay is removed from its parent.
     */
    fun showProgress(how: Boolean) {
        if (how) {
            if (progressView != null)
                return

            runOnUiThread {
                findViewById<View>(android.R.id.content)?.rootView?.also {
                    if (it is ViewGroup) {
                        // The overlay is inflated with attachToRoot false and added explicitly on
                        // the next line.
                        progressView = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.activity_progress, it, false)
                        it.addView(progressView)
                    }
                }
            }
        }
        else {
            val view = progressView ?: return

            runOnUiThread {
                (view.parent as? ViewGroup)?.also {
                    it.removeView(view)
                }
                progressView = null
            }
        }
    }

    override fun onBackPressed() {
        // While the overlay is shown, back presses are ignored.
        if (progressView == null) {
            super.onBackPressed()
        }
    }

    fun hideSnackBar() = showSnackBar("", null, null, 1)

    /**
     * A throwable without a localized message produces an empty snackbar text.
     */
    fun showSnackBar(throwable: Throwable) =
        showSnackBar(throwable.localizedMessage ?: "")

    fun showSnackBar(@StringRes messageResId: Int) =
        showSnackBar(getString(messageResId))

    fun showSnackBar(message: String) =
        showSnackBar(message, null, null, 3000)

    /**
     * Unlike the single-string overload's 3000, the default duration is Int.MAX_VALUE. A null
     * message is shown as the text "null", and nothing is shown when the content view cannot be
     * found.
     */
    fun showSnackBar(
        message: String?,
        positiveAction: Pair<String, ()->Unit>? = null,
        negativeAction: Pair<String, ()->Unit>? = null,
        duration: Int = Int.MAX_VALUE
    ) {
        findViewById<View>(android.R.id.content)?.rootView?.also { rootView ->
            ActionSnackbar.make(
                rootView,
                message ?: "null",
                positiveAction,
                negativeAction,
                duration
            ).show()
        }
    }

    /**
     * attachBaseContext runs before onCreate, so the language comes from persisted user and region
     * data before any resources are loaded.
     */
    override fun attachBaseContext(newBase: Context) {

        val context = newBase
        fun getPickedTranslation(): String {
            val user = PersistenceServices.getInstance().user
            val securityCompany = RegionManager.getInstance().securityCompany
            val customerLanguages = securityCompany?.languages ?: emptyList()

            // Without a security company any language is accepted
            fun resolveTranslation(translation: String): String {
                // The candidate must already be lowercase because only the company's languages are
                // lowercased here. Example: company languages DE and EN give "de" for "de" and
                // "en" for "fr".
                return if (securityCompany == null || customerLanguages.any { it.lowercase(Locale.ROOT) == translation })
                    translation
                else
                    "en"
            }

            // Without a user, the device language is used unchanged; a user with no i18n setting
            // gets "en".
            return if (user == null)
                LocalUtil.getCurrentLanguage()?.let { resolveTranslation(it) } ?: "en"
            else
                user.details?.settings?.i18n?.lowercase(Locale.ROOT)?.let { resolveTranslation(it) } ?: "en"
        }

        super.attachBaseContext(LocalUtil.updateBaseContextLocale(context, getPickedTranslation()))
    }

    // ------------------------------------------------------------------------
    // ERROR DISPLAY SUPPORT
    // ------------------------------------------------------------------------

    fun showErrorImage(image: Int, badge: Int = R.drawable.icon_status_aborted) =
        after(100) {
            // The dialog starts inside after(100), not at the moment showErrorImage is called.
            val builder = ImageDialogActivity.Builder()
            builder.imageResId = image
            builder.decorResId = badge
            builder.startFrom(this)
        }


    fun showErrorString(string: String) =
        showSnackBar(string)

    fun showError(@StringRes stringResId: Int, image: Int, badge: Int = R.drawable.icon_status_aborted) =
        showError(getString(stringResId), image, badge)

    fun showError(string: String, image: Int, badge: Int = R.drawable.icon_status_aborted) {
        // For SENTRY the image and badge are shown and the string is ignored; every other app
        // shows only the string.
        when (BaseApplication.instance.app) {
            App.SENTRY -> showErrorImage(image, badge)
            else -> showErrorString(string)
        }
    }

    // Logging is disabled
    protected fun log(string: String) {
    }

    /**
     * ALLOW skips the login check and ignores the permission result, HANDLE passes a logged-out
     * state to the application, and FINISH closes the activity.
     */
    enum class AppStatePolicy {
        ALLOW,
        HANDLE,
        FINISH
    }
}
