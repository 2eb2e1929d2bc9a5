/*
 * Shows one dialog inside a full-screen activity that the dialog code fills in through a callback.
 * onCreate reads the launching `Builder` and sizes and positions the container from it. It then
 * wraps the container in a `DialogArtist` and hands that to the builder's `onDialogArtistReady`,
 * which must leave a visible dialog or the activity throws. Back presses and background taps close
 * the activity only when back is allowed. `OldBuilder` turns a title, message and two actions into
 * such a `Builder` whose callback shows a `DialogGeneric`, and `forConfirmingAction` pre-fills one
 * with confirmation texts.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.dialogs.DialogGeneric
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.util.removeElevations

class DialogActivity : BuiltActivity() {
    private var backEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        useFadeTransition()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        appStatePolicy = AppStatePolicy.ALLOW

        // Tapping outside the dialog goes through onBackPressed, so the same backEnabled check
        // decides whether it closes.
        findViewById<FrameLayout>(R.id.backgroundView).setOnClickListener { onBackPressed() }

        // The cast assumes the activity was started from DialogActivity.Builder; any other builder
        // type makes it throw a ClassCastException.
        val builder = superBuilder as Builder

        // matchParent only chooses between filling the screen and wrapping content; both branches
        // apply the builder's gravity.
        if(builder.matchParent) {
            (findViewById<FrameLayout>(R.id.container)).layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = builder.gravity
            }
        } else {
            (findViewById<FrameLayout>(R.id.container)).layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = builder.gravity
            }
        }

        val artist = DialogArtist(
                this,
                findViewById(R.id.container)
        )

        // Copied before the callback runs and then reused to make the dialog closeable, so back
        // handling and the dialog's own close control agree.
        backEnabled = builder.backAllowed
        // The callback is expected to create and show a dialog on this artist, because
        // visibleDialog is read right after it returns.
        builder.onDialogArtistReady(artist)

        // With the default no-op callback nothing is shown, so onCreate fails here instead of
        // leaving an empty screen.
        val dialog = artist.visibleDialog ?: throw Exception("DialogActivity launched without showing dialog.")

        dialog.view.removeElevations()
        dialog.setCloseable(backEnabled)
        // Closing the dialog finishes the host activity, so the two never outlive each other.
        dialog.closeAction = { finish() }
    }

    override fun onBackPressed() {
        if (backEnabled) finish()
    }

    class Builder : BuilderFor<DialogActivity>(DialogActivity::class.java) {
        var matchParent = false
        var onDialogArtistReady: (DialogArtist) -> Unit = {}
        var backAllowed = true
        var gravity = Gravity.CENTER
    }

    class OldBuilder {
        var title: String = ""
        var message: String = ""
        var backAllowed = true
        var negativeAction: ((DialogGeneric) -> Unit)? = null
        var positiveAction: ((DialogGeneric) -> Unit)? = null
        var negativeString: String? = null
        var positiveString: String? = null

        fun title(x: String): OldBuilder {
            this.title = x
            return this
        }

        fun message(x: String): OldBuilder {
            this.message = x
            return this
        }

        fun noActions(): OldBuilder {

            return this
        }

        fun negativeString(x: String): OldBuilder {
            this.negativeString = x
            return this
        }

        fun positiveString(x: String): OldBuilder {
            this.positiveString = x
            return this
        }

        fun negativeAction(x: ((DialogGeneric) -> Unit)?): OldBuilder {
            this.negativeAction = x
            return this
        }

        fun positiveAction(x: ((DialogGeneric) -> Unit)?): OldBuilder {
            this.positiveAction = x
            return this
        }

        fun startFrom(fragment: Fragment) {
            startFrom(fragment.activity!!)
        }

        fun startFrom(activity: Activity) {
            Builder().apply {
                // The lambda reads the OldBuilder fields when it is invoked during the new
                // activity's onCreate, not when startFrom is called.
                onDialogArtistReady = {
                    DialogGeneric(it).let {
                        it.title = this@OldBuilder.title
                        it.message = this@OldBuilder.message
                        it.negativeString = this@OldBuilder.negativeString
                        it.positiveString = this@OldBuilder.positiveString
                        it.negativeAction = this@OldBuilder.negativeAction
                        it.positiveAction = this@OldBuilder.positiveAction

                        // show() runs inside the callback, before DialogActivity checks
                        // artist.visibleDialog.
                        it.show()
                    }
                }
                backAllowed = this@OldBuilder.backAllowed
            }.startFrom(activity)
        }
    }

    companion object {
        /**
         * Returns an OldBuilder that is not started yet; the caller still has to call startFrom.
         * Cancel only closes the dialog, while confirm closes it and then runs block.
         */
        fun forConfirmingAction(block: () -> Unit) =
                OldBuilder().apply {

                    // Strings come from the visible activity when there is one, otherwise from the
                    // application instance.
                    val contextWrapper = ActivityManager.getInstance().visibleActivity ?: BaseApplication.instance

                    title = contextWrapper.getString(R.string.confirm_action_title)
                    message = contextWrapper.getString(R.string.are_you_sure_label)
                    negativeString = contextWrapper.getString(R.string.cancel_action)
                    negativeAction = { it.close() }
                    positiveString = contextWrapper.getString(R.string.confirm_action)
                    positiveAction = { it.close(); block() }

                }
    }
}
