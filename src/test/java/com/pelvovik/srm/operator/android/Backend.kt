/*
 * Gives the Robolectric tests of the operator app shared steps for driving it against
 * BackendStandIn: starting and restarting the backend, logging in, granting location, launching
 * screens, and walking through pickers, editors, scanners and dialogs. Almost every step ends by
 * pumping the main looper, through idleUntil or settle, because the app's calls finish on their
 * own threads and post their results back to the main thread. Every screen started through launch
 * is recorded in a file-level list. closeLaunched tears those screens down after a test, and
 * controllerOf finds a screen's controller in the same list. The backend's URL reaches the app
 * through a system property that startBackend sets and restart reads back, so the backend must be
 * started before the app makes its first call.
 */
package com.pelvovik.srm.operator.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.viewmodel.LoginViewModel
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn
import server.json
import server.obj
import server.set
import server.str

/** The stand-in backend for a test class, with the app's base URL setting pointed at it. */
fun startBackend(seed: String = "stubs/server/seed.json"): BackendStandIn = BackendStandIn().also {
    // Whatever start returns is stored as the app's base URL, and restart later parses the port
    // back out of this property, so the value must be a URL that carries its port.
    System.setProperty("pelvovik.api.baseUrl", it.start(0, seed))
}

/** A test class whose tests run against one stand-in, started before the first and stopped after the last. */
abstract class StandInTest {
    companion object {
        /**
         * Shared by every test of the subclass, so a change one test makes to its store is seen by
         * the next unless that test restarts it. Reading it before start() has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var backend: BackendStandIn

        @BeforeClass @JvmStatic
        fun start() { backend = startBackend() }

        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }
}

/** Runs the main looper until the condition holds, while the app's calls finish on their threads. */
fun idleUntil(seconds: Int = 30, condition: () -> Boolean) {
    // seconds * 1000 is computed as an Int and then widened when it is added to the Long clock.
    // The default of 30 gives a deadline 30,000 ms from now.
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // Runs everything already queued on Robolectric's paused main looper, so results that
        // other threads posted to it are delivered before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked after each drain, so one that already holds returns after a
        // single pass. That is why idleUntil { true } serves elsewhere as one drain of the looper.
        if (condition()) return
        // The deadline is checked only after a failed condition, so a condition met at the last
        // pass still succeeds. Once the deadline has passed, the test fails with "timed out".
        assertTrue("timed out", System.currentTimeMillis() < end)
        // A short real sleep gives the background threads time to finish before the looper is
        // drained again.
        Thread.sleep(20)
    }
}

/** Logs in through the app's own login view model, as the login screen does. */
fun logIn(email: String = "sam.carter@harbourguard.example", password: String = "Harbour-scm-1") {
    // Waits for this login's own token: a session kept from an earlier test would count as logged in at once.
    val before = PersistenceServices.getInstance().getAccessToken()
    // The view model is made fresh each time, and the credentials are set on it before the login
    // call, as the login screen sets them.
    LoginViewModel().apply { username = email; this.password = password }.tryLoginWithEmailPwd()
    // answered latches: once a new token has been seen, later checks keep returning true even if
    // the token changes again during a later drain.
    var answered = false
    // The token counts only if it is non-null and differs from the one read before the call. For
    // example, before = null and a stored token of "t1" ends the wait, while a token still equal
    // to before keeps waiting.
    idleUntil(30) { answered = answered || PersistenceServices.getInstance().getAccessToken().let { it != null && it != before }; answered }
}

/** Logs in before the first location fix, so the location the app sends goes with the session's token. */
fun logInBeforeTheFirstFix(email: String, password: String) {
    logIn(email, password)
    // The fix is simulated only after logIn has returned, that is, after this login's token has
    // been stored.
    grantLocation()
}

/** A device with the location permission granted, its location providers on and a fix in Harbour City. */
fun grantLocation() {
    val app = RuntimeEnvironment.getApplication()
    // Only fine location is granted here. Tests that need the camera or the microphone grant those
    // permissions themselves.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).apply {
        // Both the device-wide location switch and the GPS provider are turned on, because the
        // simulated fix below is reported on the GPS provider.
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current clock so that it reads as fresh. Its accuracy is 5
        // metres, the unit Location uses.
        simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5033; longitude = -0.113; accuracy = 5f; time = System.currentTimeMillis() })
    }
}

/**
 * Holds every controller that launch made, in start order. It is private to this file and emptied
 * only by closeLaunched.
 */
private val launched = mutableListOf<ActivityController<*>>()

/** Starts the screen as Android does; closeLaunched() ends every screen a test started. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).also { launched += it }.setup().get()

/**
 * Unwinds the screens newest first, as a back stack would, taking each through pause, stop and
 * destroy. Clearing the list afterwards means the next test's controllerOf searches only its own
 * screens.
 */
fun closeLaunched() {
    launched.reversed().forEach { it.pause().stop().destroy() }
    launched.clear()
}

/**
 * The seed's patrols lack the first scan that every patrol the stand-in starts has (the operator's map draws it), and
 * Robolectric gives its activities a display (for the map's labels) only when asked: for tests of the operator's map.
 */
fun BackendStandIn.readyForTheMap() {
    // Unlike withActivityContexts, this leaves the property set after it returns.
    System.setProperty("robolectric.createActivityContexts", "true")
    // Each patrol's definition is looked up by its patrolDefinition.id, which the !! requires. The
    // definition's firstLocation is copied into a firstLocation entry marked taskSuccessful.
    store.all("patrols").forEach { patrol ->
        patrol.set("firstLocation", json("definedLocation" to store.need("patrolDefinitions", patrol.str("patrolDefinition.id")!!).obj("firstLocation"),
            "taskSuccessful" to true))
    }
}
/** The controller of a screen that launch() started, to pause and resume it as another screen covers it. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> controllerOf(activity: T): ActivityController<T> = launched.first { it.get() === activity } as ActivityController<T>
/** Starts the stand-in again from its seed, on the port the app already calls, for a test that changes its store. */
fun BackendStandIn.restart(seed: String = "stubs/server/seed.json") {
    // Stops first, which frees the port. Then it starts on the port parsed from the base URL
    // property, so the app, which has already read that URL, keeps reaching the new backend. The
    // new store is built from the seed, which drops every change earlier tests made.
    stop()
    start(java.net.URL(System.getProperty("pelvovik.api.baseUrl")).port, seed)
}

/** Every text shown under the view: a screen's rows, dialogs and snackbars. */
fun shownTexts(view: android.view.View): List<String> = when (view) {
    is android.widget.TextView -> listOf(view.text.toString())
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the row with this text on the picker (PickItemActivity) that the screen opened. */
fun pick(from: Activity, label: String) {
    // nextStartedActivity removes the intent the screen started, so a second call would return the
    // next one. The picker is launched with that intent, so it receives the items the screen
    // handed it.
    val picker = launch(com.pelvovik.core.android.activity.PickItemActivity::class.java, shadowOf(from).nextStartedActivity)
    val list = picker.findViewById<android.widget.ListView>(R.id.listView)
    // Each row's view is built through the adapter, and its R.id.textView text is compared with
    // the label. first throws NoSuchElementException when no row matches, which fails the test.
    val position = (0 until list.adapter.count).first {
        list.adapter.getView(it, null, list).findViewById<android.widget.TextView?>(R.id.textView)?.text?.toString() == label
    }
    // A null view and an id of 0 are enough for performItemClick to run the list's item click
    // listener for that position.
    list.performItemClick(null, position, 0)
    // Waits until the picker finishes in response to the click, so its choice has been handled
    // before the caller goes on.
    idleUntil { picker.isFinishing }
}

/** The app's process starts anew for the task store too: TaskManager is made on first use and kept in a static. */
fun newTaskManager() = com.pelvovik.core.android.service.TaskManager::class.java.getDeclaredField("_instance")
    .apply { isAccessible = true }.set(null, null)

/** Runs the main looper through the next second of its clock, for the screens' short delays. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

/** Logs in as logIn does, and waits until the login has finished (token kept, the last user's tasks cleared), as the screen does. */
fun logInFully(email: String, password: String) {
    // The flag is set from outputLoginSuccess, which fires when the login flow completes, whereas
    // logIn watches only for the token.
    val done = java.util.concurrent.atomic.AtomicBoolean(false)
    // The subscription is made before tryLoginWithEmailPwd is called, so a success emitted during
    // the call is not missed.
    LoginViewModel().apply { username = email; this.password = password; outputLoginSuccess.subscribe { done.set(true) } }.tryLoginWithEmailPwd()
    // A login that never succeeds leaves the flag false, so the test fails on idleUntil's timeout
    // after 30 seconds.
    idleUntil { done.get() }
}

/** Chooses a tab of the main screen as a user does, once the company's tabs are in: from the bar, or from More where the bar has no room. */
fun openTab(main: androidx.fragment.app.FragmentActivity, item: Int) {
    val navigation = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigationView)
    // The tasks item marks the company's tabs as loaded. Until it appears, a missing item cannot
    // be told apart from one that the bar has no room for.
    idleUntil { navigation.menu.findItem(R.id.action_tasks) != null }
    // A tab shown on the bar is selected directly.
    if (navigation.menu.findItem(item) != null) {
        navigation.selectedItemId = item
        // idleUntil { true } drains the looper once, so the tab's fragment change has run before
        // this returns.
        return idleUntil { true }
    }
    // Selecting More opens a popup that lists the tabs the bar could not hold.
    navigation.selectedItemId = R.id.action_more
    idleUntil { true }
    // latestPopupWindow is the window More just opened. The cast throws if its content is not a
    // ListView.
    val more = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as android.widget.ListView
    // Clicks the row whose MenuItem has the requested id. Unlike the bar path, nothing drains the
    // looper afterwards, so openMoreTab waits for the resulting fragment itself.
    more.performItemClick(null, (0 until more.adapter.count).first { (more.adapter.getItem(it) as android.view.MenuItem).itemId == item }, 0)
}

/** Chooses a task tab under the main screen's More menu and returns the task list it shows (of this type). */
fun openMoreTab(main: androidx.fragment.app.FragmentActivity, item: Int, type: String): androidx.fragment.app.Fragment {
    openTab(main, item)
    // Choosing the tab only starts a fragment transaction, so this waits until a TasksFragment of
    // the requested type has actually been added.
    idleUntil { main.supportFragmentManager.fragments.any { it is com.pelvovik.srm.operator.android.fragment.TasksFragment && it.type == type && it.isAdded } }
    // first throws if no TasksFragment of the type exists, which the wait above rules out.
    return main.supportFragmentManager.fragments.first { it is com.pelvovik.srm.operator.android.fragment.TasksFragment && it.type == type }
}

/** Opens the screen the host just started, as Android would, once it is the one expected, and lets it settle. */
fun <T : Activity> next(host: Activity, type: Class<T>): T {
    val intent = shadowOf(host).nextStartedActivity
    // Class names are compared so that a wrong screen fails with both names in the message. When
    // nothing was started, the intent is null and the assertion fails as well.
    org.junit.Assert.assertEquals(type.name, intent?.component?.className)
    // settle advances the looper's clock by one second, so work the new screen posts with a short
    // delay has run before it is returned.
    return launch(type, intent).also { settle() }
}

/** Taps the view with this id on the screen and lets it settle. */
fun tap(activity: Activity, id: Int) {
    activity.findViewById<android.view.View>(id).performClick()
    // settle is used rather than a single drain, so work the click posts with a delay of up to one
    // second has run when tap returns.
    settle()
}

/** The main screen's Home tab, once its map is up and the device's location known. */
fun home(): Pair<com.pelvovik.srm.operator.android.activity.MainActivity, com.pelvovik.core.android.fragment.HomeFragment> {
    val main = launch(com.pelvovik.srm.operator.android.activity.MainActivity::class.java)
    // The first wait is for the Home fragment to report artistsCreated().
    idleUntil { main.supportFragmentManager.fragments.any { it is com.pelvovik.core.android.fragment.HomeFragment && it.artistsCreated() } }
    // This polls the app's own LocationManager, not Android's, which needs a location fix of the
    // kind grantLocation simulates. Without one, the wait times out.
    idleUntil { com.pelvovik.core.android.service.LocationManager.getInstance().myPoint != null }
    return main to main.supportFragmentManager.fragments.filterIsInstance<com.pelvovik.core.android.fragment.HomeFragment>().first()
}

/** The dialog the screen's map shows now, if any. */
fun dialogOf(activity: androidx.fragment.app.FragmentActivity): com.pelvovik.core.android.dialogs.DialogBase? =
    activity.supportFragmentManager.fragments.filterIsInstance<com.pelvovik.core.android.maps.MapButtonFragment>().first().dialogArtist.visibleDialog

/** Taps the button with this id on a map dialog. */
fun tap(dialog: com.pelvovik.core.android.dialogs.DialogBase?, button: Int) = dialog!!.view.findViewById<android.view.View>(button).performClick()

/** Opens the screen the other just started, once it is of this type. */
inline fun <reified T : androidx.appcompat.app.AppCompatActivity> started(from: androidx.appcompat.app.AppCompatActivity): T {
    val intent = shadowOf(from).nextStartedActivity
    // The reified T lets the expected class be checked without passing it in. Unlike next, this
    // does not settle after launching.
    org.junit.Assert.assertEquals(T::class.java.name, intent?.component?.className)
    return launch(T::class.java, intent)
}

/** Hands a message of the stand-in's inbox to the app's messaging service, as Firebase delivers its push. */
fun deliverPush(message: com.google.gson.JsonObject) {
    // Maps the inbox message's fields onto the data keys the messaging service reads. A field
    // missing from the message gives null here and is dropped below, because the builder's data
    // map holds only non-null strings.
    val data = mapOf("id" to message.str("id"), "sid" to message.str("senderId"), "svc" to message.str("service"),
        "type" to message.str("notificationType"), "title" to message.str("title"), "body" to message.str("body"),
        "oid" to message.str("objectId"), "priority" to message.str("priority"))
    // The service is constructed directly and called on the test thread, so no real push delivery
    // takes place.
    com.pelvovik.core.android.notifications.SRFirebaseMessagingService().onMessageReceived(
        com.google.firebase.messaging.RemoteMessage.Builder("app@fcm").setData(data.filterValues { it != null }.mapValues { it.value!! }).build())
    // Drains the looper once, so any notification the service posts is in the tray when this
    // returns.
    idleUntil { true }
}

/** The text of the tray's notification with this id, if it is there. */
fun trayText(id: Int): String? = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
    .activeNotifications.firstOrNull { it.id == id }?.notification?.extras?.getString(android.app.Notification.EXTRA_TEXT)

/** Runs the block with each screen given its own context on the display, as on a device: Robolectric gives one only when asked (the maps draw their labels for it). */
fun <T> withActivityContexts(block: () -> T): T {
    System.setProperty("robolectric.createActivityContexts", "true")
    // finally clears the property even when the block throws, so screens launched after the block
    // get Robolectric's default again.
    try { return block() } finally { System.clearProperty("robolectric.createActivityContexts") }
}

/** Takes the scanner the host just opened, reads the code with it and hands its answer back. */
fun scan(host: Activity, code: String) {
    // nextStartedActivityForResult removes the request, so each scanner request can be taken only
    // once.
    val request = shadowOf(host).nextStartedActivityForResult
    org.junit.Assert.assertEquals(com.pelvovik.core.android.activity.BarcodeScannerActivity::class.java.name, request.intent.component?.className)
    val scanner = launch(com.pelvovik.core.android.activity.BarcodeScannerActivity::class.java, request.intent)
    // Hands the code straight to the scanner's handler, as though the camera had read it.
    scanner.onScannedString(code)
    // The scanner's result code and intent are delivered to the host against the original
    // request's intent, as Android does when the scanner finishes.
    shadowOf(host).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    settle()
}

/** The schedule editor, opened on a schedule of one day; what it saves goes to onSave. */
fun scheduleEditor(onSave: (com.pelvovik.core.android.model.entity.PatrolDefinition.Schedule) -> Unit): com.pelvovik.core.android.activity.EditScheduleActivity {
    // A plain Activity serves as the host the editor is started from.
    val host = launch(Activity::class.java)
    // The schedule holds exactly one day, the first value of Schedule.Day.
    com.pelvovik.core.android.activity.EditScheduleActivity.Builder(com.pelvovik.core.android.model.entity.PatrolDefinition.Schedule(
        days = listOf(com.pelvovik.core.android.model.entity.PatrolDefinition.Schedule.Day.values().first())))
        .apply { this.onSave = onSave }.startFrom(host)
    // next checks that the started intent targets EditScheduleActivity, launches the editor, and
    // settles it.
    return next(host, com.pelvovik.core.android.activity.EditScheduleActivity::class.java)
}

/** Confirms the image on the picker once its crop frame is laid out over it, as the user sees it. */
fun crop(picker: com.pelvovik.core.android.activity.PickImageActivity) {
    // The frame is laid out on the screen's next frames, which come as its clock moves on.
    idleUntil { settle(); picker.findViewById<com.canhub.cropper.CropImageView>(R.id.cropImageView).cropRect?.isEmpty == false }
    // tap settles after the click, so the picker's handling of the confirmation has run before
    // crop returns.
    tap(picker, R.id.positiveButton)
}

/** The request for a result with this action that the screen makes, once it has made it. */
fun requested(screen: Activity, action: String): org.robolectric.shadows.ShadowActivity.IntentForResult {
    // The request is kept across polls. A request with another action is removed and ignored, and
    // a matching one, once found, is kept even if later polls find nothing.
    var request: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    idleUntil { request = shadowOf(screen).nextStartedActivityForResult?.takeIf { it.intent.action == action } ?: request; request != null }
    // The !! cannot throw here, because idleUntil returns only once request is non-null.
    return request!!
}

/** Logs in as the login screen does and opens the main screen, which fetches my tasks as it starts, until they are in. */
fun logInAndLoadTasks(email: String, password: String): com.pelvovik.srm.operator.android.activity.MainActivity {
    // Location is granted before anything else, so the main screen launched below finds a
    // permission and a fix.
    grantLocation()
    logInFully(email, password)
    // The wait ends only when TaskManager holds at least one task, so the user logged in must have
    // tasks in the seed, or the wait times out.
    return launch(com.pelvovik.srm.operator.android.activity.MainActivity::class.java)
        .also { idleUntil { com.pelvovik.core.android.service.TaskManager.getInstance().getTasks().isNotEmpty() } }
}

/** Names the task on its editor through the name's own editor, as the user types it. */
fun nameTask(editor: Activity, name: String) {
    // Tapping the name row starts an EditItemActivity. next checks that class and launches it.
    tap(editor, R.id.nameLayout)
    val field = next(editor, com.pelvovik.core.android.activity.EditItemActivity::class.java)
    field.findViewById<android.widget.EditText>(R.id.longTextEditText).setText(name)
    // tap settles after saving, so the name has been handed back before saveTask runs.
    tap(field, R.id.saveButton)
}

/** Gives the task on its editor the category and type that Save requires, through the editor's pickers, and saves once Save is enabled. */
fun saveTask(editor: Activity, category: String, type: String) {
    tap(editor, R.id.taskCategoryLayout)
    pick(editor, category)
    // The types the main screen fetched as it started.
    idleUntil { com.pelvovik.core.android.service.TaskManager.getInstance().taskTypes.isNotEmpty() }
    // The type picker is opened only once task types are loaded, since before then it would have
    // no rows to pick from.
    tap(editor, R.id.taskTypeLayout)
    pick(editor, type)
    // Fails at this point, naming the cause, if the chosen category and type did not satisfy Save,
    // instead of tapping a disabled button.
    assertTrue(editor.findViewById<android.view.View>(R.id.saveButton).isEnabled)
    tap(editor, R.id.saveButton)
}
