/*
 * Shows a user message in a dialog, with an optional linked task, asset or event below it.
 * setMessage works out who the other party is, fills the message row and button labels, and then
 * fetches the linked object by its service type. When the object arrives, it is passed to
 * setTaskObject, setAssetObject or setEventObject, which fill the object row and attach the button
 * and row click handlers. Tasks may arrive only after a refresh, and assets and events come from
 * asynchronous requests, so the object row can be filled some time after the dialog first shows.
 */
package com.pelvovik.core.android.dialogs

import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.AssetActivity
import com.pelvovik.core.android.activity.EventActivity
import com.pelvovik.core.android.activity.MessageActivity
import com.pelvovik.core.android.activity.TaskActivity
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.model.extensions.iconImageResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.extensions.categoryImageResource
import com.pelvovik.core.android.model.extensions.Priority
import com.pelvovik.core.android.model.extensions.positiveButtonStringResource
import com.pelvovik.core.android.model.extensions.negativeButtonStringResource
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.childrenWithTag
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.dialog_message.view.*

class DialogMessage(dialogArtist: DialogArtist): DialogBase(dialogArtist, R.layout.dialog_message) {

    // Fills every part of the dialog for one message and starts the lookup of its linked object;
    // the object row stays unfilled until that lookup delivers a result.
    fun setMessage(message: UserMessage) {
        val userManager = UserManager.getInstance()
        val currentUserId = userManager.userId
        val messageService = message.service
        val senderId = message.senderId
        // A missing recipient counts as the current user, so sender A, recipient null and current
        // user C gives recipientId C, iSent true and iReceived false.
        val recipientId = message.recipientId ?: currentUserId

        // This is true when the current user is the sender, despite the name; iSent is true when
        // the current user is the recipient.
        val iReceived = senderId == currentUserId
        val iSent = recipientId == currentUserId

        // Neither side is the current user, so the message is between two other users and both
        // avatars are shown.
        val swapSenderAndRecipient = !iReceived && !iSent

        // When the current user is the recipient, the sender is the other user; otherwise the
        // recipient is. In the A, null, C example this resolves to A.
        val otherUser = userManager.getUserWithId(
            if (swapSenderAndRecipient || iReceived)
                recipientId
            else
                senderId
        )

        // The from label is used when the current user is the recipient, and the to label in every
        // other case, including messages between two other users.
        val contactTitle = getString(
            if (iSent)
                R.string.from_label
            else
                R.string.to_label
        )

        val upperTextString =
            if (otherUser == null) {
                // With no resolvable other user, the row reads as system generated. A null
                // createdAt passes null into the format.
                getString(R.string.system_generated_with_value_title, message.createdAt?.toHumanLongTimeDateString())
            } else {
                "$contactTitle : ${otherUser.displayName()} | ${message.createdAt?.toHumanLongTimeDateString()}"
            }

        // The object row and its tagged children follow this flag; the service branch below may
        // hide them again.
        val showObject = message.objectId != null

        // Title
        view.dialogueTitle.text = message.title

        // Message layout
        view.messageLayout.findViewById<TextView>(R.id.upperTextView).setTextOrGone(upperTextString)
        view.messageLayout.findViewById<TextView>(R.id.titleTextView).setTextOrGone(message.title)
        view.messageLayout.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(message.body)

        // The back avatar is shown only for messages between two other users, and the sender's
        // photo is loaded into it further down.
        view.messageLayout.findViewById<CircleImageView>(R.id.backImageView).visibleOrGone(swapSenderAndRecipient)

        view.messageLayout.findViewById<ImageView>(R.id.disclosureButton).visibleOrGone(true)

        view.messageLayout.findViewById<ImageView>(R.id.messageTypeImageView).visibleOrGone(true)
        if (otherUser != null) {
            view.messageLayout.findViewById<ImageView>(R.id.messageTypeImageView).setImageResource(otherUser.iconImageResource())
        } else {
            view.messageLayout.findViewById<ImageView>(R.id.messageTypeImageView).setImageResource(R.drawable.icon_personnel)
        }
        // Priority() supplies a drawable resource for the status icon.
        view.messageLayout.findViewById<ImageView>(R.id.statusImageView).setImageResource(message.Priority())

        // Object layout
        view.objectLayout.visibleOrGone(showObject)

        view.objectLayout.findViewById<ImageView>(R.id.disclosureButton).visibleOrGone(showObject)

        // The map and icon views of the reused row layout are never shown here.
        view.objectLayout.findViewById<ImageView>(R.id.mapImageView).visibleOrGone(false)
        view.objectLayout.findViewById<ImageView>(R.id.iconImageView).visibleOrGone(false)


        // Views tagged "whenObject" anywhere in the dialog follow the object flag, not just those
        // inside objectLayout.
        view.childrenWithTag("whenObject").visibleOrGone(showObject)

        view.objectLayout.findViewById<ImageView>(R.id.objectTypeImageView).visibleOrGone(showObject)

        // Buttons
        view.positiveButton.setTextOrGone(getString(message.positiveButtonStringResource()))
        // The button labels come from the message, but click handlers are attached only when a
        // linked object is set.
        view.negativeButton.setTextOrGone(getString(message.negativeButtonStringResource()))

        // Images
        view.imageView.glideBind(otherUser?.general?.photoUrl)

        if (swapSenderAndRecipient) {
            view.backImageView.glideBind(userManager.getUserWithId(senderId)?.general?.photoUrl)
        }

        // A null objectId skips every lookup; showObject is then already false, so the object row
        // stays hidden.
        when (messageService) {
            UserMessage.Service.TASK, UserMessage.Service.TASKS -> {
                message.objectId?.let { taskId ->
                    // Object is a task
                    val taskManager = TaskManager.getInstance()

                    // The id is first tried as a task id, then matched against each task's
                    // schedule id.
                    var taskItem = taskManager.getTaskWithId(taskId)

                    if (taskItem == null)
                        taskItem = taskManager.getTasks().find { it.schedule?.id == taskId }

                    if (taskItem != null) {
                        setTaskObject(taskItem)
                    } else {
                        // The one-shot subscription is registered before refreshTasks runs, so an
                        // update raised by that refresh reaches it. If the task is still missing
                        // after the update, the object row stays visible but empty.
                        taskManager.tasksUpdated.subscribeOnceUI {
                            taskItem = taskManager.getTaskWithId(taskId) ?: taskManager.getTasks().find { it.schedule?.id == taskId }

                            // If we have a task item, set as object
                            taskItem?.let {
                                setTaskObject(it)
                            }
                        }

                        // Starts the refresh whose update the subscription above waits for.
                        taskManager.refreshTasks()
                    }
                }
            }

            // Assets are fetched asynchronously, and on error the failure is only logged, leaving
            // the object row shown without content.
            UserMessage.Service.ASSETS -> {
                message.objectId?.let { assetId ->
                    AssetManager.instance.getAssetWithId(assetId).subscribeOnceUI { result ->
                        result.onSuccess { asset ->
                            setAssetObject(asset)
                        }

                        result.onError { e ->
                            Log.e("AssetRequest", "No asset details: $e")
                        }
                    }
                }
            }

            // Events are fetched through the events API and handled the same way as assets.
            UserMessage.Service.EVENTS -> {
                message.objectId?.let { eventId ->
                    NetworkServices.getInstance().eventsAPI.getEventWithId(eventId).subscribeOnceUI { result ->
                        result.onSuccess { event ->
                            setEventObject(event)
                        }

                        result.onError { e ->
                            Log.e("EventRequest", "No event details: $e")
                        }
                    }
                }
            }

            else -> {
                // For stuff we haven't handled above, don't show object
                view.childrenWithTag("whenObject").visibleOrGone(false)
                // Unhandled services hide the object row even when an objectId is present.
                view.objectLayout.visibleOrGone(false)
            }
        }

        view.messageLayout.setOnClickListener {
            // The opened message gets the current user as recipient when it had none, matching the
            // default used above.
            val modifiedMessage = message.copy(recipientId = message.recipientId ?: userManager.userId)

            MessageActivity.Builder().apply {
                inMessage = modifiedMessage
            }.startFrom(context)

            this@DialogMessage.close()
        }

    }

    // Fills the object row from a task. The positive button opens the task and leaves the dialog
    // open, while tapping the row opens it and closes the dialog.
    private fun setTaskObject(taskItem: TaskItem) {
        view.objectLayout.findViewById<TextView>(R.id.titleTextView).setTextOrGone(taskItem.name)
        view.objectLayout.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(taskItem.description)
        view.objectLayout.findViewById<CircleImageView>(R.id.imageView).glideBind(taskItem.descriptionImageUrl)

        view.objectLayout.findViewById<ImageView>(R.id.statusImageView).setImageResource(taskItem.statusImageResource())
        view.objectLayout.findViewById<ImageView>(R.id.objectTypeImageView).setImageResource(R.drawable.ic_icon_general_task)

        view.positiveButton.setOnClickListener {
            TaskActivity.startForTask(context, taskItem)
        }

        view.negativeButton.setOnClickListener {
            this@DialogMessage.close()
        }

        view.objectLayout.setOnClickListener {
            TaskActivity.startForTask(context, taskItem)
            this@DialogMessage.close()
        }
    }

    // Fills the object row from an asset. The subtitle uses setText with a status string resource,
    // so it is always shown rather than hidden when empty.
    private fun setAssetObject(asset: Asset) {
        view.objectLayout.findViewById<TextView>(R.id.titleTextView).setTextOrGone(asset.name)
        view.objectLayout.findViewById<TextView>(R.id.subtitleTextView).setText(asset.statusStringResource())
        view.objectLayout.findViewById<CircleImageView>(R.id.imageView).glideBind(asset.imageUrl, placeholder = R.drawable.placeholder_image)

        view.objectLayout.findViewById<ImageView>(R.id.statusImageView).setImageResource(asset.statusImageResource())
        view.objectLayout.findViewById<ImageView>(R.id.objectTypeImageView).setImageResource(asset.categoryImageResource())

        view.positiveButton.setOnClickListener {
            // An asset without an id makes both the button and the row do nothing, and the dialog
            // stays open.
            asset.id?.let {
                AssetActivity.Builder(assetId = it).startFrom(dialogArtist.activity)

                this@DialogMessage.close()
            }
        }

        view.negativeButton.setOnClickListener {
            this@DialogMessage.close()
        }

        view.objectLayout.setOnClickListener {
            asset.id?.let {
                AssetActivity.Builder(assetId = it).startFrom(dialogArtist.activity)

                this@DialogMessage.close()
            }
        }
    }

    // Throws before touching any view when the event has no general part. It runs inside the
    // request callback, so the exception surfaces there.
    private fun setEventObject(event: Event) {
        val eventGeneral = event.general ?: throw Exception("Cannot show event dialog without general.")

        view.objectLayout.findViewById<TextView>(R.id.titleTextView).setTextOrGone(eventGeneral.title)
        view.objectLayout.findViewById<TextView>(R.id.subtitleTextView).setTextOrGone(eventGeneral.category)

        view.objectLayout.findViewById<CircleImageView>(R.id.imageView).glideBind(eventGeneral.thumbnail, placeholder = R.drawable.placeholder_image)

        // News items get the news icon and all other events get the incident icon.
        view.objectLayout.findViewById<ImageView>(R.id.objectTypeImageView).setImageResource(if (eventGeneral.isNewsItem) R.drawable.icon_news else R.drawable.ic_icon_incident)

        view.positiveButton.setOnClickListener {
            // As with assets, a missing event id leaves the click without effect and the dialog
            // open.
            eventGeneral.id?.let {
                EventActivity.Builder(eventId = it).startFrom(dialogArtist.activity)

                this@DialogMessage.close()
            }
        }

        view.negativeButton.setOnClickListener {
            this@DialogMessage.close()
        }

        view.objectLayout.setOnClickListener {
            eventGeneral.id?.let {
                EventActivity.Builder(eventId = it).startFrom(dialogArtist.activity)

                this@DialogMessage.close()
            }
        }
    }

}
