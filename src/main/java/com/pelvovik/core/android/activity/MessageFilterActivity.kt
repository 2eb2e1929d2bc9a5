/*
 * Edits a MessageFilter on one screen and hands the result back to the caller's Builder when the
 * user leaves. The starting filter comes from the Builder, and every control (date rows, hide-read
 * toggle, sender, recipient and participant pickers) builds a new filter with copy and passes it
 * to setFilter. setFilter stores it and redraws every row. Each row's trailing icon shows an arrow
 * while its field is empty and a close icon once set, and tapping it then clears the field instead
 * of opening a picker.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.MessageFilter
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toHumanLongDateString
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_message_filter.*

class MessageFilterActivity: BuiltActivity() {
    // Current filter state; it is replaced only through setFilter, so the views always match it.
    private var filter: MessageFilter = MessageFilter()
    private val userManager = UserManager.getInstance()
    // setFilter writes this group's chosen list, so the group must exist before the first
    // setFilter call at the end of onCreate.
    private lateinit var statusButtonGroup: ButtonGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_filter)
        // The screen must be started through MessageFilterActivity.Builder, since this cast
        // expects that type.
        val b = superBuilder as Builder

        backButtonView.setOnClickListener { onBackPressed() }
        // Reset only clears the fields on screen; nothing is returned until back is pressed.
        resetButton.setOnClickListener { setFilter(MessageFilter()) }

        fromTimeLayout.setOnClickListener { chooseFromDate() }
        // The icon opens the date picker when no date is set and clears the date when one is set.
        fromCrossOrArrowIcon.setOnClickListener {
            if (filter.fromDate == null) chooseFromDate()
            else setFilter(filter.copy(fromDate = null))
        }

        toTimeLayout.setOnClickListener { chooseToDate() }
        toCrossOrArrowIcon.setOnClickListener {
            if (filter.toDate == null) chooseToDate()
            else setFilter(filter.copy(toDate = null))
        }

        statusButtonGroup = ButtonGroup(this, statusLayout)
        // A single toggle: having it chosen means read messages are hidden.
        statusButtonGroup.choices = listOf(getString(R.string.filter_labels_hide_read_labels))
        statusButtonGroup.setOnChange {
            // An empty chosen list maps to includeAcknowledged = true, and a chosen toggle maps to
            // false.
            setFilter(filter.copy(includeAcknowledged = statusButtonGroup.chosen.isEmpty()))
        }

        senderLayout.setOnClickListener { chooseSender() }
        senderCrossOrArrowIcon.setOnClickListener {
            if (filter.senderId == null) chooseSender() else clearSender()
        }

        recipientLayout.setOnClickListener { chooseRecipient() }
        recipientCrossOrArrowIcon.setOnClickListener {
            if (filter.recipientId == null) chooseRecipient() else clearRecipient()
        }

        // Requires a logged-in user; without one the screen throws during creation.
        val user = userManager.user ?: throw Exception("Message filter screen when not logged in.")
        // Only managers and security company managers see the participants row.
        participantsLayout.visibleOrGone(user.isManager || user.isSecurityCompanyManager)
        participantsLayout.setOnClickListener { chooseParticipants() }
        participantsCrossOrArrowIcon.setOnClickListener {
            if (filter.participantIds.isNullOrEmpty()) chooseParticipants() else clearParticipants()
        }

        // This runs last so that all listeners and statusButtonGroup already exist when the views
        // are first drawn.
        setFilter(b.messageFilter ?: MessageFilter())
    }

    // The current filter is always delivered on back, even if it was never changed.
    override fun onBackPressed() {
        finish()
        (superBuilder as Builder).onSelect(filter)
    }

    private fun chooseFromDate() {
        PickDateTimeActivity.Builder().also {
            it.pickTime = false
            it.inPast = true
            it.date = this.filter.fromDate
            // Example: with a to date of 3 March, picking 5 March as the from date moves the to
            // date to 5 March. An equal date stays, because before is strict.
            it.onSuccess = {
                // Keep the range valid: an end date before the new start moves to the start.
                val toDate = this.filter.toDate
                setFilter(filter.copy(
                        fromDate = it,
                        toDate = if (toDate == null || !toDate.before(it)) toDate else it
                ))
            }
            it.startFrom(this)
        }
    }

    private fun chooseToDate() {
        PickDateTimeActivity.Builder().also {
            it.pickTime = false
            it.inPast = true
            it.date = this.filter.toDate
            // Example: with a from date of 10 March, picking 7 March as the to date moves the from
            // date to 7 March.
            it.onSuccess = {
                // Keep the range valid: a start date after the new end moves to the end.
                val fromDate = this.filter.fromDate
                setFilter(filter.copy(
                        fromDate = if (fromDate == null || !fromDate.after(it)) fromDate else it,
                        toDate = it
                ))
            }
            it.startFrom(this)
        }
    }

    private fun chooseSender() {
        PickItemActivity.WithChoices(userManager.users).also { a ->
            a.title = getString(R.string.filter_labels_choose_sender)
            // Preselects the current sender, or nothing when no sender is set or the id matches no
            // user.
            a.chosen = listOfNotNull(userManager.getUserWithId(filter.senderId))
            a.matchesText = { user, searchText -> user.matches(searchText) }
            a.adapter = { it.displayName() }
            a.subTextAdapter = { getString(it.statusStringResource()) }
            a.imageAdapter = { it.general?.photoUrl }
            a.onSuccess = {
                setFilter(filter.copy(senderId = a.chosen.first().id))
            }
            a.startFrom(this)
        }
    }

    private fun chooseRecipient() {
        PickItemActivity.WithChoices(userManager.users).also { a ->
            a.title = getString(R.string.filter_labels_choose_recipient)
            a.chosen = listOfNotNull(userManager.getUserWithId(filter.recipientId))
            a.matchesText = { user, searchText -> user.matches(searchText) }
            a.adapter = { it.displayName() }
            a.subTextAdapter = { getString(it.statusStringResource()) }
            a.imageAdapter = { it.general?.photoUrl }
            a.onSuccess = {
                setFilter(filter.copy(recipientId = a.chosen.first().id))
            }
            a.startFrom(this)
        }
    }

    private fun chooseParticipants() {
        PickItemActivity.WithChoices(userManager.users).also { a ->
            a.title = getString(R.string.filter_labels_choose_participants)
            a.min = 2
            a.max = 0
            // Preselects the users already in the filter.
            a.chosen = userManager.getUsersWithIds(filter.participantIds)
            a.matchesText = { user, searchText -> user.matches(searchText) }
            a.adapter = { it.displayName() }
            a.subTextAdapter = { getString(it.statusStringResource()) }
            a.imageAdapter = { it.general?.photoUrl }
            a.onSuccess = {
                setFilter(filter.copy(participantIds = a.chosen.map { it.id }.filterNotNull()))
            }
            a.startFrom(this)
        }
    }

    private fun clearSender() {
        setFilter(filter.copy(senderId = null))
    }

    private fun clearRecipient() {
        setFilter(filter.copy(recipientId = null))
    }

    private fun clearParticipants() {
        // Stores an empty list rather than null; every check uses isNullOrEmpty, so both count as
        // unset.
        setFilter(filter.copy(participantIds = listOf()))
    }

    private fun setFilter(filter: MessageFilter) {
        this.filter = filter

        fromTimeTextView.setTextOrGone(filter.fromDate?.toHumanLongDateString())
        fromCrossOrArrowIcon.setImageResource(if (filter.fromDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)

        toTimeTextView.setTextOrGone(filter.toDate?.toHumanLongDateString())
        toCrossOrArrowIcon.setImageResource(if (filter.toDate == null) R.drawable.icon_arrow_right else R.drawable.icon_close)

        // A null includeAcknowledged leaves the toggle off, the same as true.
        statusButtonGroup.chosen = if (filter.includeAcknowledged == false) statusButtonGroup.choices else listOf()

        senderTextView.setTextOrGone(filter.senderId?.let { userManager.getUserNameWithId(it) })
        senderCrossOrArrowIcon.setImageResource(if (filter.senderId == null) R.drawable.icon_arrow_right else R.drawable.icon_close)

        recipientTextView.setTextOrGone(filter.recipientId?.let { userManager.getUserNameWithId(it) })
        recipientCrossOrArrowIcon.setImageResource(if (filter.recipientId == null) R.drawable.icon_arrow_right else R.drawable.icon_close)

        // Names are resolved from the user list at draw time, so ids unknown to userManager show
        // no name.
        participantsTextView.setTextOrGone(userManager.getUsersWithIds(filter.participantIds).map { it.displayName() }.join(", "))
        participantsCrossOrArrowIcon.setImageResource(if (filter.participantIds.isNullOrEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)
    }

    // Carries the starting filter into the screen and the callback that receives the edited
    // filter. onSelect does nothing unless the caller sets it.
    class Builder: BuiltActivity.BuilderFor<MessageFilterActivity>(MessageFilterActivity::class.java) {
        var messageFilter: MessageFilter? = null
        var onSelect: (MessageFilter) -> Unit = {}
    }
}
