/*
 * Shows the current user's messages as a list. onViewCreated sets up a GenericListAdapter whose
 * decorator fills in each row, and then subscribes to NotificationManager.messagesUpdated, so each
 * update copies the manager's messages into the adapter. The ListFragment callbacks for filtering,
 * searching, reloading and paging all read or write the shared NotificationManager, which holds
 * the list, the filter, the search and the total count. The adapter must be assigned before the
 * subscription is made, because onUpdatedMessages reads the lateinit adapter.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.MessageActivity
import com.pelvovik.core.android.activity.MessageFilterActivity
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.setTextOrGone
import de.hdodenhof.circleimageview.CircleImageView

class MessagesFragment : ListFragment() {
    private lateinit var notificationAdapter: GenericListAdapter<UserMessage>

    private val notificationManager: NotificationManager = NotificationManager.getInstance()
    private val regionManager: RegionManager = RegionManager.getInstance()
    private val userManager: UserManager = UserManager.getInstance()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.messages_action))
        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // The list starts empty; rows appear only after the first messagesUpdated event reaches
        // onUpdatedMessages.
        notificationAdapter = GenericListAdapter(requireActivity(), emptyList(), R.layout.list_item_message)

        // Each row is classed by comparing its sender and recipient with the current user id:
        // sent, received, or other when neither matches. For example, if the user is 5 and a
        // message goes from 5 to 7, it counts as sent, so user 7's name and photo are shown after
        // the "to" label. An unknown user leaves only the date.
        notificationAdapter.decorator = { notification, view ->
            val senderUserId = notification.senderId
            val recipientUserId = notification.recipientId
            val currentUserId = userManager.userId
            val isSystemNotification = notification.isSystem()

            val isSentNotification = senderUserId == currentUserId
            val isReceivedNotification = recipientUserId == currentUserId
            val isOtherNotification = !isSentNotification && !isReceivedNotification
            val isNotificationAcked = notification.acknowledgedAt != null

            /// Status
            if (isReceivedNotification) {
                // On received rows, the priority icon shows only until the message is
                // acknowledged. H and M get their own icons, and any other priority falls back to
                // the low icon.
                view.findViewById<ImageView>(R.id.statusImageView).visibleOrGone(!isNotificationAcked)
                view.findViewById<ImageView>(R.id.statusImageView).setImageResource(
                    when (notification.priority) {
                        UserMessage.Priority.H -> R.drawable.icon_high_priority
                        UserMessage.Priority.M -> R.drawable.icon_medium_priority
                        else -> R.drawable.icon_low_priority
                    })
            } else {
                // On sent and other rows, the status icon is always shown: resolved once
                // acknowledged, unread before that.
                view.findViewById<ImageView>(R.id.statusImageView).visibleOrGone(true)
                view.findViewById<ImageView>(R.id.statusImageView).setImageResource(
                    if (isNotificationAcked)
                        R.drawable.icon_status_resolved else R.drawable.icon_status_unread)
            }

            /// Texts and Images
            val messageUserId =
                if (isOtherNotification || isSentNotification) recipientUserId else senderUserId
            val messageUser = userManager.getUserWithId(messageUserId)

            val labelPrefix = getString(if (isReceivedNotification) R.string.from_label else R.string.to_label)
            val messageDateString = if (isSystemNotification)
                getString(R.string.system_generated_with_value_title,
                    notification.createdAt?.toHumanLongTimeDateString()
                )
            else messageUser?.displayName()?.let { name ->
                "${labelPrefix} : ${name} | ${notification.createdAt?.toHumanLongTimeDateString()}"
            } ?: notification.createdAt?.toHumanLongTimeDateString()

            view.findViewById<TextView>(R.id.upperTextView).setTextOrGone(
                "$messageDateString"
            )

            view.findViewById<TextView>(R.id.titleTextView).setTextOrGone(notification.title)
            view.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(notification.body)
            view.findViewById<CircleImageView>(R.id.imageView).glideBind(
                messageUser?.general?.photoUrl
            )

            view.findViewById<CircleImageView>(R.id.backImageView).visibleOrGone(isOtherNotification)
            if (isOtherNotification) {
                // On rows between two other users, the front image shows the recipient and this
                // back image shows the sender.
                val senderUser = userManager.getUserWithId(senderUserId)

                view.findViewById<CircleImageView>(R.id.backImageView).glideBind(
                    senderUser?.general?.photoUrl
                )
            }
        }

        setAdapter(notificationAdapter)

        // untilDestroy ties the subscription to the fragment, so updates stop reaching the adapter
        // once it is destroyed.
        notificationManager.messagesUpdated.subscribeUI { onUpdatedMessages() }.untilDestroy()

        requireView().findViewById<ImageButton>(R.id.navButton).setOnClickListener {
            MessageActivity.Builder().startFrom(this)
        }
        // The compose button shows only when the region's security company has direct messaging.
        requireView().findViewById<ImageButton>(R.id.navButton).visibleOrGone (
            regionManager.securityCompanyHasDirectMessaging()
        )
    }

    // Implementation

    override fun filterChange() {
        // The filter screen opens with the current filter. A selection replaces it in the manager
        // and reloads from the first page.
        MessageFilterActivity.Builder().apply {
            messageFilter = notificationManager.currentFilter
            onSelect = { result ->
                notificationManager.currentFilter = result
                freshDataNeeded()
            }
        }.startFrom(this)
    }

    override fun searchChange() {
        // The search is stored in the manager before reloading, so the first-page request uses it.
        notificationManager.currentSearch = search
        freshDataNeeded()
    }

    override fun freshDataNeeded() {
        notificationManager.requestFirstPage()
    }

    override fun moreDataNeeded() {
        notificationManager.requestNextPage()
    }

    override fun itemClicked(item: Any?) {
        // A tapped item that is not a UserMessage is ignored.
        val message = item as? UserMessage ?: return

        MessageActivity.Builder().run {
            inMessage = message

            startFrom(this@MessagesFragment)
        }
    }

    /**
     * There are four cases. With 2 active filters and no results, the text is the no-match message
     * with "2". With no filters, 20 fetched and 57 available, it gives the fetched message with
     * "20" and "57".
     */
    override fun describeData(): String {
        val foundCount = notificationManager.messages.size
        val totalCount = notificationManager.available
        val filterCount = notificationManager.currentFilter.count()

        return if (filterCount > 0) {
            if (foundCount == 0)
                getString(R.string.description_no_matching_filters, "$filterCount")
            else
                getString(R.string.description_fetched_matching_filters, "$foundCount", "$totalCount", "$filterCount")
        } else {
            if (foundCount == 0)
                getString(R.string.description_no_result)
            else
                getString(R.string.description_fetched_results, "$foundCount", "$totalCount")
        }
    }

    override fun getFilterCount(): Int {
        return notificationManager.currentFilter.count()
    }

    private fun onUpdatedMessages() {
        notificationAdapter.updateItems(notificationManager.messages)
        // The adapter's items are replaced before the list is notified, so the redraw and
        // describeData see the same messages.
        notifyDataSetChanged()
    }
}
