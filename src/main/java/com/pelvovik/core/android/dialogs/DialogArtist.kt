/*
 * Hosts at most one dialog view at a time inside a given FrameLayout, using the activity's layout
 * inflater. Dialogs inflate their layouts through inflate, then show swaps them into the container
 * and records them as visibleDialog until hide.
 */
package com.pelvovik.core.android.dialogs

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

class DialogArtist(activity: Activity, container: FrameLayout) {
    val activity: Activity
    private val container: FrameLayout
    val inflater: LayoutInflater
    var visibleDialog: DialogBase? = null
        private set

    @Throws(Exception::class)
    constructor(fragment: Fragment, container: FrameLayout) : this(
        fragment.activity ?: throw Exception("Dialog artist created without activity."),
        container
    )

    init {
        this.activity = activity

        this.container = container
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun inflate(@LayoutRes resId: Int): View {
        // Passing the container without attaching gives the view its layout params, while show
        // does the adding.
        return inflater.inflate(resId, container, false)
    }

    fun showing(): Boolean {
        return visibleDialog != null
    }

    fun show(dialog: DialogBase) {
        hide()

        dialog.showAction()
        container.addView(dialog.view)
        visibleDialog = dialog
    }

    fun hide() {
        container.removeAllViews()
        visibleDialog = null
    }

}
