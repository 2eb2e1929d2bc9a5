/*
 * Builds a dialog with a title, a body and up to two buttons, whose content refresh applies when
 * showAction runs, so callers can set the properties after construction. A button appears only if
 * its action is set. Its label comes from the string property or, if that is null, from the
 * resource ID.
 */
package com.pelvovik.core.android.dialogs

import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.visibleOrGone

/**
 * handles generic dialogs with title, body, and positive, negative button text
 */
class DialogGeneric(
        dialogArtist: DialogArtist
) : DialogBase(dialogArtist, R.layout.dialog_generic) {

    private val positiveButton = findButton(R.id.positiveButton)
    private val negativeButton = findButton(R.id.negativeButton)

    /**
     * This block runs before the properties declared below are initialized, which works because it
     * only captures them inside lambdas that read them later.
     */
    init {
        positiveButton.setOnClickListener { positiveAction?.invoke(this) }
        negativeButton.setOnClickListener { negativeAction?.invoke(this) }
        showAction = { refresh() }
    }

    // Dialog content

    var titleResId: Int? = null
    var messageResId: Int? = null
    var title: String = ""
    var message: String = ""

    // Button stuff

    var positiveAction: ((DialogGeneric)->Unit)? = null
    var positiveString: String? = null
    var positiveResId = R.string.ok_action

    var negativeAction: ((DialogGeneric)->Unit)? = null
    var negativeString: String? = null
    var negativeResId = R.string.cancel_action

    private fun refresh() {
        // A non-null resource ID overwrites title or message on every refresh.
        titleResId?.also { title = getString(it) }
        messageResId?.also { message = getString(it)  }

        findTextView(R.id.titleTextView).setText(title)
        findTextView(R.id.bodyTextView).setText(message)

        // Once resolved, the label is kept in positiveString, so changing positiveResId after the
        // first refresh has no effect unless positiveString is reset to null.
        if (positiveString == null)
            positiveString = getString(positiveResId)

        if (negativeString == null)
            negativeString = getString(negativeResId)

        val positiveVisible = positiveAction != null
        val negativeVisible = negativeAction != null
        positiveButton.setText(positiveString)
        negativeButton.setText(negativeString)
        positiveButton.visibleOrGone(positiveVisible)
        negativeButton.visibleOrGone(negativeVisible)

        // With only a positive action, showAny and showSingle are both true. With neither action,
        // both buttons and the whenButtons views are gone while the oneButtonOnly views show.
        val showSingle = !positiveVisible || !negativeVisible
        val showAny = !(!positiveVisible && !negativeVisible)
        view.childrenWithTag("whenButtons").forEach { it.visibleOrGone(showAny) }
        view.childrenWithTag("oneButtonOnly").forEach { it.visibleOrGone(showSingle) }
    }
}
