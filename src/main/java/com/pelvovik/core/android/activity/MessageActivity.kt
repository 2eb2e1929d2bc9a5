/*
 * Shows a received message with reply and forward actions, or a compose form for a new message,
 * and sends the composed message through NotificationManager. onCreate reads the Builder's
 * inMessage and outMessage, and setIncomingMessage fills the incoming view and seeds the mutable
 * outMessage request. The title, body and recipient editors each replace that request with a copy
 * and then call updateInterface. updateInterface redraws the outgoing fields, runs changeObject
 * again for a linked task, asset or event, and works out which buttons are enabled. changeObject
 * fills the shared objectLayout panel through three extension functions, and tapping the panel
 * opens the matching detail screen.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.model.extensions.categoryImageResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.notifications.NotificationParams
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setMaxChars
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.toHumanLongTimeDateString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_message.*
import kotlinx.android.synthetic.main.activity_message.view.*
import kotlin.text.Regex

class MessageActivity: BuiltActivity() {
    /**
     * Carries the screen's inputs: a non-null inMessage opens the read view, otherwise the compose
     * view starts from outMessage.
     */
    class Builder : BuilderFor<MessageActivity>(MessageActivity::class.java) {
        var inMessage: UserMessage? = null
        var outMessage: NotificationAPI.MessageRequest? = null
    }

    private val notificationManager = NotificationManager.getInstance()
    private val regionManager = RegionManager.getInstance()
    private val userManager = UserManager.getInstance()

    /**
     * Starts as an empty request with no recipients, so onCreate falls back to it when the Builder
     * gives no outMessage; every later change replaces it with copy().
     */
    private var outMessage = NotificationAPI.MessageRequest("", emptyList(), "")
    /**
     * Stays true while an incoming message is shown and neither reply nor forward has been tapped,
     * which keeps the buttons enabled even though the draft may lack a body or recipients.
     */
    private var buttonRevealsOutgoing = false
    private var canReply = false
    /**
     * Title limit passed to the title editor; the editor's own onEdit counter uses a literal 50.
     */
    private var titleCount = 50

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_message)
        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<LinearLayout>(R.id.outTitleLayout).setOnClickListener { editTitle() }
        findViewById<LinearLayout>(R.id.outBodyLayout).setOnClickListener { editBody() }
        findViewById<LinearLayout>(R.id.outRecipientsLayout).setOnClickListener { editRecipients() }

        findViewById<Button>(R.id.send).setOnClickListener { sendMessage() }
        // setIncomingMessage sets this visibility again a few lines later, hiding send whenever an
        // incoming message is shown.
        findViewById<Button>(R.id.send).visibleOrGone(regionManager.securityCompanyHasDirectMessaging())

        // The cast expects the activity to have been started through MessageActivity.Builder.
        val builder = superBuilder as Builder
        val inMessage = builder.inMessage
        // A request from the Builder wins; setIncomingMessage may still overwrite its recipients
        // and body.
        outMessage = builder.outMessage ?: outMessage

        DebugActivity.whenEnabled {
            findViewById<TextView>(R.id.navTextView)
                .setOnLongClickListener {
                    DebugActivity.toast(inMessage)
                    DebugActivity.toast(outMessage)
                    true
                }
        }

        setIncomingMessage(inMessage)
    }

    /**
     * Switches between the read container and the compose container, and when a message is present
     * seeds outMessage from it before the final updateInterface.
     */
    private fun setIncomingMessage(inMessage: UserMessage?) {
        inContainer.visibleOrGone(inMessage != null)
        outContainer.visibleOrGone(inMessage == null)

        incoming_message_button_layout.visibleOrGone(
                inMessage != null && regionManager.securityCompanyHasDirectMessaging())
        send.visibleOrGone(inMessage == null && regionManager.securityCompanyHasDirectMessaging())

        if (inMessage != null) {
            // A null or blank senderId, or a name lookup that returns null, shows the
            // system-generated title instead.
            val senderName = inMessage.senderId?.takeIf { it.isNotBlank() }?.let { userManager.getUserNameWithId(it) }
                    ?: getString(R.string.system_generated_title)

            // Without a resolvable recipient name the method returns here, so the incoming fields,
            // the acknowledgement and updateInterface are all skipped.
            val recipientName = inMessage.recipientId
                    ?.let { userManager.getUserNameWithId(it) }
                    ?: return

            inTitleTextView.setTextOrGone(inMessage.title)
            inDateTextView.setTextOrGone(inMessage.createdAt?.toHumanLongTimeDateString())
            inSenderTextView.setTextOrGone(getString(R.string.from_x_label, senderName))
            inRecipientTextView.setTextOrGone(getString(R.string.event_filter_to_date, recipientName))
            inBodyTextView.setTextOrGone(inMessage.body)

            val acknowledgedAt = inMessage.acknowledgedAt
            val hasBeenAcknowledged = acknowledgedAt != null
            val seenAt = acknowledgedAt?.let {
                getString(R.string.compose_label_seen_at, it.toHumanLongTimeDateString())
            }

            seenAtTextView.setTextOrGone(seenAt)

            val currentUserId = userManager.userId
            val isSystem = inMessage.isSystem()
            val isFromMe = currentUserId == inMessage.senderId
            val isToMe = currentUserId == inMessage.recipientId

            // Acknowledges only unread messages addressed to the current user, so reopening a sent
            // or already-seen message sends nothing.
            if (!hasBeenAcknowledged && isToMe) {
                notificationManager.acknowledge(NotificationParams(inMessage.id ))
            }

            canReply = isToMe && !isSystem

            // The person on the other side: the recipient when the current user sent the message,
            // otherwise the sender.
            val otherPerson = (if (isFromMe) inMessage.recipientId else inMessage.senderId)
            val otherSide = userManager.getUserWithId(otherPerson)

            imageView.glideBind(otherSide?.general?.photoUrl)

            // System messages get no default recipient, so a reply or forward starts with an empty
            // recipient list.
            outMessage = outMessage.copy(recipientIds =
                    if (isSystem) emptyList() else listOfNotNull(otherPerson))

            if (!canReply) replyButton.isEnabled = false

            outMessage = outMessage.copy(body = inMessage.body ?: "")

            // Lets send and forward stay enabled in updateInterface before any draft exists, since
            // in this state the buttons reveal the compose area.
            buttonRevealsOutgoing = true

            // Forwarding keeps the copied incoming body, clears the recipients so they must be
            // picked, and gives the title a single normalised prefix.
            forwardButton.setOnClickListener {
                outContainer.visibleOrGone(true)
                send.setOnClickListener { sendMessage() }
                send.setText(R.string.send_action)
                buttonRevealsOutgoing = false

                incoming_message_button_layout.visibleOrGone(false)
                send.visibleOrGone(true)

                val forwardTo = getString(R.string.compose_label_label_forward, inMessage.title)
                outMessage = outMessage.copy(body = outMessage.body,
                        recipientIds = emptyList(),
                        title = forwardTo.improveTitle())

                updateInterface()
            }

            // Replying keeps the recipient chosen above and clears the body; the reply button is
            // disabled unless canReply holds.
            replyButton.setOnClickListener {
                outContainer.visibleOrGone(true)
                send.setOnClickListener { sendMessage() }
                send.setText(R.string.send_action)
                buttonRevealsOutgoing = false

                val replyTo = getString(R.string.compose_label_label_reply, inMessage.title)

                outMessage = outMessage.copy(body = "",
                        recipientIds = outMessage.recipientIds,
                        title = replyTo.improveTitle())

                incoming_message_button_layout.visibleOrGone(false)
                send.visibleOrGone(true)

                updateInterface()
            }

            // The incoming message's link takes priority, and the request from the Builder
            // supplies it otherwise.
            val messageObjectId = inMessage.objectId ?: outMessage.objectId
            val messageService = inMessage.service ?: outMessage.service

            if (messageService != null && messageObjectId != null)
                changeObject(messageObjectId, messageService)

        }

        updateInterface()
    }

    /**
     * Types without a case here leave the object panel hidden.
     */
    private fun changeObject(objectId: String, service: UserMessage.Service) {
        when (service) {
            UserMessage.Service.TASK, UserMessage.Service.TASKS -> {
                val taskManager = TaskManager.getInstance()
                // The handler is registered on tasksUpdated before updateTasks is called, so it is
                // already in place when that refresh reports back; if no task has the id, the
                // panel stays hidden.
                taskManager.tasksUpdated.subscribeOnceUI {
                    (taskManager.getTaskWithId(objectId))?.setTaskObject()
                }
                taskManager.updateTasks()
            }
            UserMessage.Service.ASSETS -> {
                // A failed asset lookup is only logged and the panel stays hidden.
                AssetManager.instance.getAssetWithId(objectId).subscribeOnceUI {
                    it.onSuccess { it.setAssetObject() }
                    it.onError { Log.e("AssetRequest", "No asset details: $it") }
                }
            }
            UserMessage.Service.EVENTS -> {
                NetworkServices.getInstance().eventsAPI.getEventWithId(objectId).subscribeOnceUI {
                    it.onSuccess { it.setEventObject() }
                    it.onError { Log.e("EventRequest", "No event details: $it") }
                }
            }
            else -> {}
        }
    }

    /**
     * All three panel fillers hide the map and icon views and show the type icon and disclosure
     * button before binding their own fields.
     */
    internal fun TaskItem.setTaskObject() {
        objectLayout.visibleOrGone(true)
        objectLayout.mapImageView.visibleOrGone(false)
        objectLayout.iconImageView.visibleOrGone(false)
        objectLayout.objectTypeImageView.visibleOrGone(true)
        objectLayout.disclosureButton.visibleOrGone(true)

        objectLayout.titleTextView.setTextOrGone(name)
        objectLayout.subtitleTextView.setTextOrGone(description)
        objectLayout.imageView.glideBind(descriptionImageUrl)
        val statusImageResource = statusImageResource()
        objectLayout.statusImageView.setImageResource(statusImageResource)
        objectLayout.objectTypeImageView.setImageResource(R.drawable.ic_icon_general_task)

        objectLayout.setOnClickListener { TaskActivity.startForTask(this@MessageActivity, this) }
    }

    internal fun Asset.setAssetObject() {
        objectLayout.visibleOrGone(true)
        objectLayout.mapImageView.visibleOrGone(false)
        objectLayout.iconImageView.visibleOrGone(false)
        objectLayout.objectTypeImageView.visibleOrGone(true)
        objectLayout.disclosureButton.visibleOrGone(true)

        objectLayout.titleTextView.setTextOrGone(name)
        objectLayout.subtitleTextView.setText(statusStringResource())
        objectLayout.imageView.glideBind(imageUrl)
        objectLayout.statusImageView.setImageResource(statusImageResource())
        objectLayout.objectTypeImageView.setImageResource(categoryImageResource())

        objectLayout.setOnClickListener {
            // An asset without an id shows a panel whose tap does nothing.
            if (id != null) AssetActivity.Builder(id).startFrom(this@MessageActivity)
        }
    }

    internal fun Event.setEventObject() {
        // Leaves the panel hidden when the event has no general section, since the panel needs its
        // title and id.
        val general = general
                ?: return

        objectLayout.visibleOrGone(true)
        objectLayout.mapImageView.visibleOrGone(false)
        objectLayout.iconImageView.visibleOrGone(false)
        objectLayout.objectTypeImageView.visibleOrGone(true)
        objectLayout.disclosureButton.visibleOrGone(true)

        objectLayout.titleTextView.setTextOrGone(general.title)
        objectLayout.subtitleTextView.setTextOrGone(general.category)
        objectLayout.imageView.glideBind(general.thumbnail)
        objectLayout.objectTypeImageView.setImageResource(
            if (general.isNewsItem) R.drawable.icon_news else R.drawable.ic_icon_incident)

        objectLayout.setOnClickListener {
            // A null event id makes the tap do nothing.
            general.id?.let { id -> EventActivity.Builder(id).startFrom(this@MessageActivity) }
        }
    }

    /**
     * Keeps one leading prefix, Re: if the text starts with it, else Fw:, and strips every stacked
     * prefix after it; for example "Re: Fw: Re: Hi" gives prefix "Re: ", then the loop reduces the
     * rest to "Hi", so the result is "Re: Hi". Matching is case-sensitive and anchored at the
     * start.
     */
    private fun String.improveTitle(): String {
        val removeReply = Regex("^Re:\\s*")
        val removeForward = Regex("^Fw:\\s*")

        val prefix = when {
            removeReply.containsMatchIn(this) -> "Re: "
            removeForward.containsMatchIn(this) ->  "Fw: "
            else -> ""
        }

        var title = this

        // Each pass strips one Re: and then one Fw:, trimming in between, and repeats until
        // neither prefix is left at the start.
        while (removeReply.containsMatchIn(title) || removeForward.containsMatchIn(title)){
            title = title.replace(removeReply, "").replace(removeForward, "").trim()
        }

        title = "$prefix$title"

        return title
    }

    /**
     * The editor is opened only when forLongString returns a builder; saving passes the text
     * through improveTitle.
     */
    private fun editTitle() {
        EditItemActivity.forLongString(R.string.enter_title_action,
                outMessage.title, titleCount, R.string.compose_label_edit_label_screen_hint)?.apply {
            onSave = {
                outMessage = outMessage.copy(title = it.improveTitle())
                updateInterface()
            }
            // Runs on every edit: strips prefixes that are followed by exactly one whitespace
            // character, counts what is left of 50, and widens the field's limit by the prefix
            // length; for "Re: Hello", the title is "Hello", 45 remain and the limit is 9 - 5 + 50
            // = 54.
            onEdit = {
                val inputString: String = findViewById<EditText>(R.id.longTextEditText).text.toString()

                val removeReply = Regex("^Re:\\s")
                val removeForward = Regex("^Fw:\\s")

                var title = inputString

                while (removeReply.containsMatchIn(title) || removeForward.containsMatchIn(title)){
                    title = title.replace(removeReply, "").replace(removeForward, "").trim()
                }

                var numberCharsRemaining = 50 - title.length

                var inputFiltered = inputString
                if (numberCharsRemaining < 0) {
                    // On overflow, drops as many characters from the start of the input as the
                    // excess and resets the counter to 50.
                    inputFiltered = inputString.substring(numberCharsRemaining * -1)
                    findViewById<EditText>(R.id.longTextEditText).setText(inputFiltered)
                    numberCharsRemaining = 50
                }

                findViewById<TextView>(R.id.longTextCharText).text = "$numberCharsRemaining"
                findViewById<EditText>(R.id.longTextEditText).setMaxChars(
                        inputFiltered.length - title.length + 50)

                inputFiltered
            }
        }?.startFrom(this)
    }

    /**
     * The body is capped at 250 characters and trimmed on save.
     */
    private fun editBody() {
        EditItemActivity.forLongString(R.string.enter_content_action,
                outMessage.body, 250, R.string.compose_label_edit_body_screen_hint)?.apply {
            onSave = {
                outMessage = outMessage.copy(body = it.trim())
                updateInterface()
            }
        }?.startFrom(this)
    }

    /**
     * Offers everyone except the current user, narrowed by the current user's role; with no
     * current user, no picker opens.
     */
    private fun editRecipients() {
        val users = userManager.users
        val currentUser = userManager.user ?: return

        val otherUsers: List<User> = users.filter { it.id != currentUser.id }
        val availableUsers: List<User> = when {
            currentUser.isManagerOrHigher -> otherUsers
            currentUser.isSupervisor -> otherUsers.filter {
                (it.isManager || it.isSupervisor || it.isCompanyAppUser || it.isCompanySimpleUser)
            }
            currentUser.isCompanyAppUser -> otherUsers.filter {
                (it.isSupervisor || it.isCompanyAppUser || it.isCompanySimpleUser)
            }
            currentUser.isCompanySimpleUser -> otherUsers.filter {
                (it.isSupervisor || it.isCompanySimpleUser)
            }
            else-> otherUsers
        }

        val choices = PickItemActivity.WithChoices(availableUsers)
        choices.title = getString(R.string.compose_label_choose_recipient_screen_label)
        choices.max = 0
        // Preselects the current recipients; ids that match no known user are left out.
        choices.chosen = outMessage.recipientIds.mapNotNull { userManager.getUserWithId(it) }
        choices.matchesText = { user, text -> user.matches(text) }
        choices.adapter = { it.displayName() }
        choices.subTextAdapter = { getString(it.statusStringResource()) }
        choices.imageAdapter = { it.general?.photoUrl }
        choices.onSuccess = {
            outMessage = outMessage.copy(recipientIds = choices.chosen.mapNotNull { it.general?.id })
            updateInterface()
        }
        choices.startFrom(this)
    }

    private fun updateInterface() {
        val title = outMessage.title
        val body = outMessage.body
        // Names are looked up for display only; hasRecipients counts the ids, because map keeps
        // one entry per id.
        val recipients = outMessage.recipientIds.map { userManager.getUserNameWithId(it) }

        outTitleTextView.setTextOrGone(title)
        outBodyTextView.setTextOrGone(body)
        outRecipientsTextView.setTextOrGone(recipients.join(", "))

        val hasBody = body.isNotBlank()
        val hasRecipients = recipients.isNotEmpty()

        // Objects
        val messageObjectId = outMessage.objectId
        val messageService = outMessage.service

        // Runs the object lookup again on each call, so each edit of a draft with a linked object
        // fetches it again.
        if (messageService != null && messageObjectId != null)
            changeObject(messageObjectId, messageService)

        // For example, with buttonRevealsOutgoing false, a body of "Hi" and no recipients, send
        // stays disabled until a recipient is picked.
        send.isEnabled = buttonRevealsOutgoing || hasBody && hasRecipients
        forwardButton.isEnabled = buttonRevealsOutgoing || hasBody && hasRecipients
        // Reply also needs canReply, which only messages addressed to the
        // current user and not system-generated grant.
        replyButton.isEnabled = canReply && (buttonRevealsOutgoing || hasBody && hasRecipients)
    }

    /**
     * On success shows a message and closes the screen through after(3000L); on failure the retry
     * action sends the current outMessage again.
     */
    internal fun sendMessage() {
        notificationManager.sendMessage(outMessage).subscribeOnceUI { result ->
            result.onSuccess {
                showSnackBar(R.string.compose_label_send_success)
                after(3000L) { finish() }
            }
            result.onError {
                showSnackBar(getString(R.string.compose_label_send_failure),
                        getString(R.string.retry_action) to { sendMessage() })
            }
        }
    }
}
