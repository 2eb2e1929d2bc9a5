/*
 * Shows a dialog with save and discard buttons whose callbacks the caller assigns after
 * construction. Before showing, it checks which actions are set and hides any button whose action
 * is null.
 */
package com.pelvovik.core.android.dialogs

import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.visibleOrGone
import de.hdodenhof.circleimageview.CircleImageView

class DialogDiscardOrSave(dialogArtist: DialogArtist) : DialogBase(dialogArtist, R.layout.dialog_discard_or_save) {

    var saveAction: ((dialog: DialogDiscardOrSave) -> Unit)? = null
    private val saveButton = view.findViewById<CircleImageView>(R.id.saveButton)
    var discardAction: ((dialog: DialogDiscardOrSave) -> Unit)? = null
    private val discardButton = view.findViewById<CircleImageView>(R.id.discardButton)

    init {
        saveButton.setOnClickListener { saveAction?.invoke(this) }
        discardButton.setOnClickListener { discardAction?.invoke(this) }
        // Visibility is decided at show time instead of here, because both actions are still null
        // while the constructor runs.
        showAction = { refresh() }
    }

    private fun refresh() {
        val discardVisible = discardAction != null
        val saveVisible = saveAction != null
        discardButton.visibleOrGone(discardVisible)
        saveButton.visibleOrGone(saveVisible)
    }
}
