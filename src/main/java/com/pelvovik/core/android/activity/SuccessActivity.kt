/*
 * Shows a success screen whose three texts come from the Builder, each taken from a string
 * resource when its id is nonzero and from the plain string otherwise. The Builder's setters
 * return the Builder so calls can be chained. Both buttons go through onBackPressed, which
 * finishes and then runs the optional onFinish callback.
 */
package com.pelvovik.core.android.activity

import android.app.Activity
import android.os.Bundle
import androidx.annotation.StringRes

import com.pelvovik.core.android.R

import kotlinx.android.synthetic.main.activity_success.*

class SuccessActivity : BuiltActivity() {

    class Builder: BuiltActivity.BuilderFor<SuccessActivity>(SuccessActivity::class.java) {
        var nav: String = ""
        @StringRes var navResId: Int = 0

        fun nav(nav: String): Builder {
            this.nav = nav
            return this
        }

        fun nav(@StringRes nav: Int): Builder {
            this.navResId = nav
            return this
        }
        var title: String = ""
        @StringRes var titleResId: Int = 0

        fun title(title: String): Builder {
            this.title = title
            return this
        }

        fun title(@StringRes title: Int): Builder {
            this.titleResId = title
            return this
        }
        var message: String = ""
        @StringRes var messageResId: Int = 0

        fun message(message: String): Builder {
            this.message = message
            return this
        }

        fun message(@StringRes message: Int): Builder {
            this.messageResId = message
            return this
        }

        var onFinish: ((Activity)->Unit)? = null
        fun onFinish(onFinish:(Activity)->Unit): Builder {
            this.onFinish = onFinish
            return this
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so ALLOW is already in place when the base onCreate
        // runs.
        appStatePolicy = AppStatePolicy.ALLOW
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)

        builder = superBuilder as Builder
        // Example: after nav(R.string.x), navResId is nonzero, so that resource is shown even if
        // nav(String) was also called. The nav text goes to titleTextView and the title text goes
        // to bigTextView.
        titleTextView.text = if(builder.navResId!=0) getString(builder.navResId) else builder.nav
        bigTextView.text = if(builder.titleResId!=0) getString(builder.titleResId) else builder.title
        smallTextView.text = if(builder.messageResId!=0) getString(builder.messageResId) else builder.message
        button.setOnClickListener { onBackPressed() }
        backButtonView.setOnClickListener { onBackPressed() }

    }

    // Set in onCreate. Reading it before then throws UninitializedPropertyAccessException.
    lateinit var builder: Builder

    override fun onBackPressed() {
        finish()
        // Runs after finish() is requested and receives this activity. If onFinish is null,
        // nothing else happens.
        builder.onFinish?.invoke(this)
    }

}
