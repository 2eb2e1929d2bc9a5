/*
 * Keeps a persisted queue of events and media uploads and pushes them to the server one item at a
 * time, with retries. The lists are immutable values that are replaced on each change and written
 * to PersistenceServices as JSON under fixed keys, so the queue survives restarts. addEvent or
 * sendAllAsync starts a background run of sendAllSynchronous, which sends all queued events first
 * and then the media items that successful event sends queued. The isTryingToSend flag stops a
 * second run from starting while one is active, and progress is shown in a tray notification.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Event.Details.MediaItem
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EventManager : Debuggable {

  private val keyEvent = "events.services.events.list"
  private val keyLocalEvent = "events.services.local.events.list"
  private val keyActive = "events.services.events.active"
  private val keyMedia = "events.services.media.list"

  /**
   * Each item gets up to this many tries, 1000 ms apart, so one item that keeps failing holds the
   * loop for about 10 seconds before the run stops.
   */
  private val retryAttempts = 10
  private val delayBetweenAttempts = 1000L
  private val persistenceServices = PersistenceServices.getInstance()
  /**
   * The same id is passed to every tray notification this class posts, both progress and result.
   */
  private val notificationId = 99920

  var eventList: List<Event> = listOf()
  var localEventList: List<Event> = listOf()
  private var mediaList: List<MediaItem> = listOf()
  private var isTryingToSend = false

  var shouldRefreshFeedAfterMedia = false

  /**
   * Every assignment, including the one in loadActive at startup, is written straight back to
   * storage.
   */
  var activeEvent: Event? = null
    set(value) {
      field = value
      saveActive()
    }

  /**
   * The singleton is set before loading, so getInstance works as soon as construction starts.
   */
  init {
    instance = this
    loadMedia()
    loadEvents()
    loadActive()
    debugSubscribe()
  }

  /**
   * With n of 0 it only reports sync state. Otherwise s[1] picks the area and s[2] the action, and
   * any unmatched command returns "-".
   */
  override fun debugProcess(s: List<String>, n: Int): String {
    if (n == 0) return if (isSynced()) "Synced. Nothing in queue." else "Not synced. Uploads in queue."

    if (s[1] == "active") {
      // Any extra argument after "active" clears the active event instead of only showing it.
      if (n > 1) {
        activeEvent = null
      }
      return activeEvent?.toString() ?: "No active event."
    }

    if (s[1] == "queue") {
      if (s[2]== "add") {
        addEvent(Event())
        return "Added dummy event."
      }

      if (s[2] == "count") return "${eventList.size}"
      if (s[2] == "list") return eventList.toString()
      if (s[2] == "clear") {
        eventList = listOf()
        saveEvents()
        return "Cleared queue."
      }

      if (s[2] == "send") {
        return if (isTryingToSend) {
          "Already sending. Doing nothing."
        } else {
          sendAllAsync()
          "Attempting send to server."
        }
      }
    }

    if (s[1] == "clone") {
      val active = activeEvent ?: return "No active event to clone."
      // Clear the 8th and 17th general fields so the event posts as new
      val general = active.general?.let {
        it.copy(
          it.component1(), it.component2(), it.component3(), it.component4(), it.component5(),
          it.component6(), it.component7(), null, it.component9(), it.component10(),
          it.component11(), it.component12(), it.component13(), it.component14(), it.component15(),
          it.component16(), null
        )
      }
      // Assigning through the setter persists the cloned event right away.
      activeEvent = active.copy(general = general)
      return "Active event stripped of ID will post as new."
    }

    if (s[1] == "extra") {
      val quantity = if (s[2].toInt() > 0) s[2] else "0"
      val extras = if (s[2].toInt() > 0) s[2] else "0"
      DebugActivity.poke("event.extra", quantity)
      return "Extras set to $extras."
    }

    if (s[1] == "media") {
      if (s[2] == "add") {
        addMedia(MediaItem())
        return "Added dummy media."
      }
      if (s[2] == "count") return "${mediaList.size}"
      // Media payloads are masked so the listing does not print the base64 data.
      if (s[2] == "list") return mediaList
        .map { it.copy(base64 = "<REDACTED>") }
        .toString()
      if (s[2] == "clear") {
        mediaList = listOf()
        saveMedia()
        return "Cleared media."
      }
    }
    return "-"
  }

  /**
   * Logged-in users see the upload queue, and everyone else sees the local list.
   */
  val events: List<Event> get() = if (persistenceServices.isLoggedIn) eventList else localEventList

  /**
   * The send loop and isSynced both work from this list, so a local event drops out of it once it
   * has a creator.
   */
  val remindedEvents: List<Event> get() {
    // Queued events plus local events that have no creator yet
    val creators = eventList
    val local = localEventList.filter { it.general?.creator == null }
    return creators + local
  }

  /**
   * The raw List adapter is enough for writing. Reading back needs the parameterized type so that
   * the items become Event objects again.
   */
  private fun saveEvents() {
    persistenceServices.putString(
      keyEvent,
      persistenceServices.moshi.adapter(List::class.java).toJson(eventList)
    )
    persistenceServices.putString(
      keyLocalEvent,
      persistenceServices.moshi.adapter(List::class.java).toJson(localEventList)
    )
  }

  private fun loadEvents() {
    // A missing key leaves an empty list.
    eventList = persistenceServices.getString(keyEvent)?.let {
      val type = Types.newParameterizedType(List::class.java, Event::class.java)
      persistenceServices.moshi.adapter<List<Event>>(type).fromJson(it)
    } ?: listOf()
    localEventList = persistenceServices.getString(keyLocalEvent)?.let {
      val type = Types.newParameterizedType(List::class.java, Event::class.java)
      persistenceServices.moshi.adapter<List<Event>>(type).fromJson(it)
    } ?: listOf()
  }

  private fun saveActive() {
    persistenceServices.putString(
      keyActive,
      persistenceServices.moshi.adapter(Event::class.java).toJson(activeEvent)
    )
  }

  private fun loadActive() {
    activeEvent = persistenceServices.getString(keyActive)?.let {
      persistenceServices.moshi.adapter(Event::class.java).fromJson(it)
    }
  }

  private fun saveMedia() {
    persistenceServices.putString(
      keyMedia,
      persistenceServices.moshi.adapter(List::class.java).toJson(mediaList)
    )
  }

  private fun loadMedia() {
    mediaList = persistenceServices.getString(keyMedia)?.let {
      val type = Types.newParameterizedType(List::class.java, MediaItem::class.java)
      persistenceServices.moshi.adapter<List<MediaItem>>(type).fromJson(it)
    } ?: listOf()
  }

  fun clearLocalEvent() {
    // Keeps local events with no creator or with the current user as creator, and drops those of
    // other users.
    localEventList = localEventList.filter { event ->
      event.general?.creator == null || event.general?.creator?.id == persistenceServices.userId
    }
  }

  fun isSynced(): Boolean {
    return remindedEvents.isEmpty() && mediaList.isEmpty()
  }

  /**
   * The first queued event is sent again and again until it leaves remindedEvents, matched by
   * equals. For example, if it fails twice and then succeeds, the counter goes 10, 9, 8 and is
   * then reset to 10 for the next event.
   */
  private fun sendAllEvents() {
    if (isTryingToSend) return
    var processed = false
    isTryingToSend = true
    var remainingAttempts = retryAttempts
    var firstReminded = remindedEvents.firstOrNull()
    while (remainingAttempts > 0 && firstReminded != null) {
      val total = remindedEvents.size
      notifyUploading(total, false)
      log("Got $remainingAttempts attempts to send first of $total queued events to server.")
      sendOneEvent(firstReminded)
      processed = true
      haveLittleRest()
      // Retry the same event until it has left the queue, then move on to the next one
      if (firstReminded !in remindedEvents) {
        remainingAttempts = retryAttempts
        firstReminded = remindedEvents.firstOrNull()
      } else {
        remainingAttempts -= 1
      }
    }
    log("Events send attempt completed.")
    // The result notification and the feed-refresh flag are set only if at least one send was
    // attempted. The flag is true only when the whole queue emptied.
    if (processed) {
      val success = remindedEvents.isEmpty()
      notifyUploadingSucceeded(success)
      shouldRefreshFeedAfterMedia = success
    }
    isTryingToSend = false
  }

  /**
   * Runs after sendAllEvents, so it also picks up the media that the event sends queued. Progress
   * is judged by the queue getting shorter, not by the identity of the item.
   */
  private fun sendAllMedia() {
    if (isTryingToSend) return
    var processed = false
    isTryingToSend = true
    log("Trying to send media...")
    var remainingAttempts = retryAttempts
    var firstMedia = mediaList.firstOrNull()
    while (remainingAttempts > 0 && firstMedia != null) {
      val total = mediaList.size
      notifyUploading(total, true)
      log("Got $remainingAttempts attempts to send first of $total queued media to server.")
      sendOneMedia(firstMedia)
      processed = true
      haveLittleRest()
      // Retry the same item until the queue shrinks, then move on to the next one
      if (mediaList.size < total) {
        remainingAttempts = retryAttempts
        firstMedia = mediaList.firstOrNull()
      } else {
        remainingAttempts -= 1
      }
    }
    log("Media send attempt completed.")
    if (processed) notifyUploadingSucceeded(mediaList.isEmpty())
    // The feed refresh that a successful event run asked for is done here, after the media, and
    // the request is then cleared.
    if (shouldRefreshFeedAfterMedia) {
      NewsManager.getInstance().requestFirstPage()
      shouldRefreshFeedAfterMedia = false
    }
    isTryingToSend = false
  }

  private fun sendOneEvent(event: Event) {
    var theEvent = event
    // Fill in creator from the current user, if needed
    if (theEvent.general?.creator == null) {
      // Leaves the event in the queue, so the caller counts this as a failed attempt.
      if (PersistenceServices.getInstance().isLoggedIn.not()) return
      val user = LocationManager.getInstance().myUserWithCurrentLocation().let {
        // Customers are sent with the 13th and 14th general fields cleared
        if (it.isCustomer) it.copy(general = it.general?.let { general ->
          general.copy(
            general.component1(), general.component2(), general.component3(), general.component4(),
            general.component5(), general.component6(), general.component7(), general.component8(),
            general.component9(), general.component10(), general.component11(), general.component12(),
            null, null
          )
        }) else it
      }
      // The creator is the user built above, and the region and security company fields are copied
      // from that user.
      theEvent = theEvent.copy(
        general = theEvent.general?.let { general ->
          // The 8th general field is cleared while filling in the creator
          general.copy(
            general.component1(), general.component2(), user, general.component4(),
            general.component5(), general.component6(), general.component7(), null,
            regionId = user.general?.regionId,
            securityCompanyId = user.general?.securityCompanyId,
            securityCompanyName = user.general?.securityCompanyName
          )
        }
      )
    }

    // Strip media data for the send; it is queued separately after success.
    val eventId = theEvent.general?.id
    // Base64 data is removed from the request body. queueMedia later uploads it using the original
    // event.
    val modMedia = theEvent.details?.media?.map {
      it.copy(base64 = null)
    }
    val modDetails = theEvent.details?.copy(
      media = modMedia
    )
    // Follow-up events are left out of the request and are added only after success. addEvent's
    // own sendAllAsync then returns early because a run is active, but the current loop still
    // picks them up from eventList.
    val todoList = theEvent.followupEvents
    val theStrippedEvent = theEvent.copy(details = modDetails, followupEvents = null)
    // A post is sent when the event is flagged for creation or has no id, otherwise a put to its
    // id. The call blocks the IO thread until the first result arrives.
    val apiResult = if (theEvent._forCreation || eventId.isNullOrBlank()) {
      NetworkServices.getInstance().eventsAPI.postEvent(theStrippedEvent).blockingFirst()
    } else {
      NetworkServices.getInstance().eventsAPI.putEvent(eventId, theStrippedEvent).blockingFirst()
    }
    apiResult.onSuccess { gotEvent ->
        log("Successfully posted/patched event.")
        if (theEvent._forApproval) requestPublication(gotEvent.general?.id)
        // In case we got media, queue it to send
        queueMedia(theEvent, gotEvent)
        // The original event, not the modified copy, is removed, because that is what the queue
        // holds.
        removeEvent(event)
        if (localEventList.contains(event)) {
          // We sent a local event.
          val media = gotEvent.details?.media?.mapIndexed() {index, item ->
            item.copy(base64 = event.details?.media?.get(index)?.base64)
          } ?: listOf<MediaItem>()
          val localEvent = gotEvent.copy(
            details = gotEvent.details?.copy(media = media)
          )
          localEventList = localEventList - event
          localEventList = localEventList + localEvent
        }
        saveEvents()
        // Have any follow-up actions been requested? Do those now
        todoList?.forEach {
          addEvent(it)
        }
      }
      .onError { ex ->
        log("Failure to upload event: " + ex.localizedMessage)
        if (ex is APIError) {
          // Elvis binds tighter than in, so a missing status counts as 500 and the event stays
          // queued for retry. Only 4xx codes drop it from eventList.
          if (ex.status ?: 500 in 400..499) {
            log("I got a 400 series error. Removing item from list.")
            removeEvent(event)
          }
        }
      }
  }

  /**
   * Requests publication without waiting for the result. A null id skips the call.
   */
  private fun requestPublication(maybeId: String?) {
    val id = maybeId ?: return
    NetworkServices.getInstance().eventsAPI.requestPublication(id).subscribeOnce { result ->
      result.onSuccess {
        log("Publication requested: $id")
      }
      result.onError {
        log("Publication request failed: $id")
      }
    }
  }

  private fun sendOneMedia(mediaItem: MediaItem) {
    if (!PersistenceServices.getInstance().isLoggedIn) return
    // Items queued by queueMedia always carry the event id from the server response.
    val eventId = mediaItem._eventId ?: throw Exception("Tried to upload media with no URL to replace.")
    NetworkServices.getInstance().eventsAPI.postMedia(eventId, mediaItem)
      .blockingFirst()
      .onSuccess {
        log("Successfully posted media.")
        removeMedia(mediaItem) }
      .onError { ex ->
        log("Failed to upload media item.")
        if (ex is APIError) {
          // Like events, media is dropped only on 4xx codes, and a missing status counts as 500.
          if (ex.status ?: 500 in 400..499) {
            log("I got a 400 series error. Removing item from list.")
            removeMedia(mediaItem)
          }
        }
      }
  }

  private fun haveLittleRest() {
    log("Sleeping for $delayBetweenAttempts milliseconds.")
    Thread.sleep(delayBetweenAttempts)
    log("Woke.")
  }

  private fun notifyUploading(total: Int, isMedia: Boolean) {
    val app = BaseApplication.instance
    val title = if (isMedia) app.getString(R.string.notification_label_media_send)
    else app.getString(R.string.notification_label_sending_incident_report)
    // total is the current queue length, passed into the "one of x" text.
    val message = app.getString(R.string.uploading_one_of_x_label, total)
    NotificationManager.getInstance()
      .passiveNotificationToTray(notificationId, title, message, android.R.drawable.stat_sys_upload, true)
  }

  private fun notifyUploadingSucceeded(success: Boolean) {
    val app = BaseApplication.instance
    val title = app.getString(R.string.notification_label_sending_incident_report)
    if (success) {
      val message = app.getString(R.string.notification_text_incident_send_success)
      val icon = R.drawable.ic_notification_done
      NotificationManager.getInstance()
        .passiveNotificationToTray(notificationId, title, message, icon, false)
    } else {
      val message = app.getString(R.string.notification_label_incident_send_failure)
      val icon = android.R.drawable.stat_notify_error
      NotificationManager.getInstance()
        .passiveNotificationToTray(notificationId, title, message, icon, false)
    }
  }

  /**
   * Sent and returned media are matched by position. Only items that still had base64 data are
   * queued, each with the server URL at the same index and the returned event id.
   */
  private fun queueMedia(theEvent: Event, gotEvent: Event) {
    log("Comparing sent and received event media to do any queueing.")
    val sentMedia = theEvent.details?.media ?: return
    val gotMedia = gotEvent.details?.media ?: throw Exception("Media missing in response.")
    val eventId = gotEvent.general?.id ?: throw Exception("Event ID missing in response.")
    sentMedia.forEachIndexed { index, mediaItem ->
      if (mediaItem.base64 != null) {
        val mediaToQueue = mediaItem.copy(url = gotMedia[index].url).copy(_eventId = eventId)
        log("Event ID: ${mediaToQueue._eventId}")
        addMedia(mediaToQueue)
      }
    }
  }

  private fun removeEvent(event: Event) {
    eventList = eventList - event
    saveEvents()
    log("Removed event (${eventList.size} now in list).")
  }

  private fun addMedia(mediaItem: MediaItem) {
    mediaList = mediaList + mediaItem
    saveMedia()
    log("Added media item (${mediaList.size} now in list).")
  }

  private fun removeMedia(mediaItem: MediaItem) {
    mediaList = mediaList - mediaItem
    saveMedia()
    log("Removed media item (${mediaList.size} now in list).")
  }

  /**
   * After any add, a send is attempted. It does nothing when logged out, because
   * sendAllSynchronous checks login.
   */
  fun addEvent(vararg events: Event) {
    val newEvents = events.toMutableList()
    if (persistenceServices.isLoggedIn) eventList = eventList + newEvents
    else localEventList = localEventList + newEvents
    saveEvents()
    sendAllAsync()
  }

  fun sendAllAsync() {
    if (isTryingToSend) return
    // Runs on the IO dispatcher because sending blocks on network calls and on Thread.sleep.
    CoroutineScope(Dispatchers.IO).launch {
      sendAllSynchronous()
    }
  }

  /**
   * Events go first so that their media is queued before sendAllMedia runs.
   */
  fun sendAllSynchronous() {
    if (persistenceServices.isLoggedIn.not()) return
    if (isTryingToSend) return
    sendAllEvents()
    sendAllMedia()
  }

  companion object {

    private lateinit var instance: EventManager

    /**
     * Throws UninitializedPropertyAccessException if called before any EventManager has been
     * constructed.
     */
    fun getInstance(): EventManager {
      return instance
    }
  }
}
