/*
 * Gives fragments two things. Subscriptions can be held until the fragment is destroyed, and
 * display calls are forwarded to the host activity. subscribeUI subscribes after onMainThread()
 * and returns the Disposable. untilDestroy puts that Disposable into one CompositeDisposable,
 * which onDestroy disposes. Every show call looks up the host on each call, so a call made while
 * detached, or under another kind of activity, is dropped.
 */
package com.pelvovik.core.android.fragment

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.util.onMainThread
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Base of the app's fragments, the twin of SRBaseActivity: subscriptions that end with the
 * fragment, and the snackbar, progress and error display of the host activity. Outside an
 * SRBaseActivity the display calls do nothing.
 */
open class SRBaseFragment : Fragment() {

    /**
     * Holds every subscription passed to untilDestroy. It is disposed once, in onDestroy.
     */
    private val disposablesUntilDestroyed = CompositeDisposable()

    /**
     * Null while the fragment is not attached, or when the activity is not an SRBaseActivity.
     */
    private val baseActivity: SRBaseActivity?
        get() = activity as? SRBaseActivity

    /**
     * The Disposable is not tracked here. Chain untilDestroy() to end the subscription with the
     * fragment.
     */
    fun <T> Observable<T>.subscribeUI(block: (T)->Unit): Disposable {
        return onMainThread().subscribe { block(it) }
    }

    fun Disposable.untilDestroy() {
        disposablesUntilDestroyed.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose() also disposes anything added later, so untilDestroy after this point cancels
        // the subscription at once.
        disposablesUntilDestroyed.dispose()
    }

    /**
     * While the host shows progress it swallows back, as for its own progress.
     */
    fun showProgress(how: Boolean) {
        baseActivity?.showProgress(how)
    }

    fun showSnackBar(throwable: Throwable) {
        baseActivity?.showSnackBar(throwable)
    }

    fun showSnackBar(@StringRes messageResId: Int) {
        baseActivity?.showSnackBar(messageResId)
    }

    fun showSnackBar(message: String) {
        baseActivity?.showSnackBar(message)
    }

    /**
     * As in SRBaseActivity, a message that may be null stays until replaced or dismissed, and a
     * null message is shown as the text "null".
     */
    @JvmName("showSnackBarOrNull")
    fun showSnackBar(message: String?) {
        baseActivity?.showSnackBar(message)
    }

    /**
     * Forwards a message resource and an image resource to the host's error display.
     */
    fun showError(@StringRes stringResId: Int, @DrawableRes image: Int) {
        baseActivity?.showError(stringResId, image)
    }

    // Logging is disabled
    protected fun log(string: String) {
    }
}
