/*
 * Exercises the operator app's event flows end to end under Robolectric, against a local backend
 * restarted from its seed before each test. The flows are: the newsfeed's search, filter, download
 * and opening of an event; publishing, assigning, rejecting, flagging and editing an event; and
 * building, saving, discarding and submitting incident reports with their items, times and media,
 * plus the queue that sends them. Helpers log in, follow started intents with launch or next, and
 * fill editors. The tests then poll the backend's store with idleUntil, since the app's requests
 * complete asynchronously. EventManager's active event is shared by the report screens and the
 * tests, so it is cleared before and after each test.
 */
package com.pelvovik.srm.operator.android

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.pelvovik.core.android.activity.AddItemsActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.EventActivity
import com.pelvovik.core.android.activity.EventMediaActivity
import com.pelvovik.core.android.activity.ImageDialogActivity
import com.pelvovik.core.android.activity.EventFilterActivity
import com.pelvovik.core.android.activity.IncidentReportActivity
import com.pelvovik.core.android.activity.IncidentReportLiteActivity
import com.pelvovik.core.android.activity.LocationDetailActivity
import com.pelvovik.core.android.activity.PickAudioActivity
import com.pelvovik.core.android.activity.PickImageActivity
import com.pelvovik.core.android.activity.ReportItemActivity
import com.pelvovik.core.android.activity.SetRatingActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.fragment.MediaFragment
import com.pelvovik.core.android.fragment.NewsfeedFragment
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.model.network.FlagRequest
import com.pelvovik.core.android.service.EventManager
import com.pelvovik.core.android.util.encodeAudioToBase64String
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.objects
import server.set
import server.str
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.Date

/** The newsfeed, an event's screen and its operations, and writing an incident report, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventsTest : StandInTest() {
    /** Each test changes the seed's events: the stand-in starts again from the seed, on the port the app calls. */
    @Before
    fun freshStore() {
        // Restarts the backend so every test starts from its seed. It then clears the active
        // event, so no report from an earlier test is picked up.
        backend.restart()
        EventManager.getInstance().activeEvent = null
    }

    @After
    fun close() {
        // Launched screens are closed and the active event is cleared after each test, whether it
        // passed or not.
        closeLaunched()
        EventManager.getInstance().activeEvent = null
    }

    /**
     * The event with this id as the backend stores it; assertions read its fields by dotted paths.
     */
    private fun stored(id: String) = backend.store.need("events", id)

    /**
     * The first stored event whose general.title equals the title, or null while none has arrived;
     * tests poll it after sending.
     */
    private fun storedTitled(title: String) = backend.store.all("events").firstOrNull { it.str("general.title") == title }

    /**
     * The defaults log in the account whose id, u-scm, later assertions expect as creator.
     * Location is granted before the login.
     */
    private fun logInAndStart(email: String = "sam.carter@harbourguard.example", password: String = "Harbour-scm-1"): MainActivity {
        grantLocation()
        logIn(email, password)
        return launch(MainActivity::class.java)
    }

    /** Opens the event's screen as a newsfeed row, a map dialog or a message does, and waits for it. */
    private fun open(from: Activity, eventId: String): EventActivity {
        // The screen is started by its builder, as the app does. The started intent is then
        // launched, so the screen is built from the builder's extras.
        EventActivity.Builder(eventId).startFrom(from)
        val screen = launch(EventActivity::class.java, shadowOf(from).nextStartedActivity)
        // Waits until the title shown equals the stored title, which is when the event has loaded
        // from the backend.
        idleUntil { screen.findViewById<TextView>(R.id.titleTextView).text.toString() == stored(eventId).str("general.title") }
        return screen
    }

    /** Types the text into the editor that the row opens, and saves it. */
    private fun type(from: Activity, row: Int, text: String) {
        // The editor is reached from the intent the row starts. The text goes into its long text
        // field, and the test waits until saving finishes the editor.
        from.findViewById<View>(row).performClick()
        val editor = launch(EditItemActivity::class.java, shadowOf(from).nextStartedActivity)
        editor.findViewById<EditText>(R.id.longTextEditText).setText(text)
        editor.findViewById<Button>(R.id.saveButton).performClick()
        idleUntil { editor.isFinishing }
    }

    /** Waits for the screen to open a link with ACTION_VIEW, then fetches it. */
    private fun viewedBytes(from: Activity): ByteArray {
        // peekNextStartedActivity leaves the intent in place while polling. nextStartedActivity
        // then takes it, and its data URL is fetched from the backend.
        idleUntil { shadowOf(from).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return URL(shadowOf(from).nextStartedActivity.dataString).readBytes()
    }

    /**
     * A report with one item of each kind, ready to be set as the active event. locations defaults
     * to one place and can be passed as null to build a report that is not valid.
     */
    private fun draft(title: String, locations: List<Location>? = listOf(Location(address = "Gate 2", point = Point(51.5005, -0.0190)))) = Event(
        general = Event.General(category = "Security", type = "Theft", title = title, eventStartTime = Date(),
            descriptions = Event.General.Descriptions(publicDescription = "A van blocked the loading bay")),
        details = Event.Details(
            sources = Event.Details.Sources(
                reporters = listOf(Event.Details.Sources.Reporter(firstName = "Ann", lastName = "Lee", jobRole = "Porter", companyName = "Dock Co", credibility = 4)),
                websites = listOf(Event.Details.Sources.Website(credibility = 3, url = "https://news.example/van"))),
            involvedPeople = listOf(Event.Details.InvolvedPerson(firstName = "Bo", lastName = "Diaz", involvement = "Driver")),
            involvedCompanies = listOf(Event.Details.Company(name = "Van Hire Ltd")),
            recommendations = listOf(Event.Details.Recommendation(Event.Details.Recommendation.Audience.INTERNAL_AUDIENCE, "Mark the bay"))),
        locations = locations,
        operational = Event.Operational(),
        _forCreation = true
    )

    @Test
    fun theNewsfeedSearchesFiltersDownloadsAndOpensAnEvent() {
        val main = logInAndStart()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_newsfeed
        val feed = main.supportFragmentManager.fragments.filterIsInstance<NewsfeedFragment>().first()
        val list = feed.requireView().findViewById<ListView>(R.id.listView)
        // The header is adapter position 0; its search, filter and download controls are taken
        // from the view the adapter returns for it.
        val header = list.adapter.getView(0, null, list)
        // Rows that are not events, such as the header, fail the as? cast and are skipped, so ids
        // lists only the events, in their shown order.
        fun ids() = (0 until list.adapter.count).mapNotNull { (list.adapter.getItem(it) as? Event)?.general?.id }
        // The seed holds two events, and the feed must show exactly these two before any search.
        idleUntil { ids().toSet() == setOf("ev-news-1", "ev-inc-1") }

        // Two letters are too few: the feed stays as it is, and the user is told how many it takes.
        header.findViewById<EditText>(R.id.searchEditText).setText("Sh")
        // With two letters the search does not run: the message is shown and the list keeps both
        // events.
        header.findViewById<View>(R.id.searchButton).performClick()
        idleUntil { "Enter at least 3 characters to search." in shownTexts(main.window.decorView) }
        assertEquals(2, ids().size)
        header.findViewById<EditText>(R.id.searchEditText).setText("Shoplifting")
        header.findViewById<View>(R.id.searchButton).performClick()
        // A full word narrows the feed to the one event that matches.
        idleUntil { ids() == listOf("ev-inc-1") }
        // Clearing the search brings both events back.
        header.findViewById<View>(R.id.deleteButton).performClick()
        idleUntil { ids().size == 2 }

        header.findViewById<View>(R.id.filterButtonLayout).performClick()
        val filter = launch(EventFilterActivity::class.java, shadowOf(main).nextStartedActivity)
        // The label of the LOW severity; the row whose text child shows it is the one clicked.
        val road = main.getString(Event.General.SeverityRating.LOW.stringResource())
        filter.findViewById<ViewGroup>(R.id.severityLayout).children
            .first { row -> (row as ViewGroup).children.any { (it as? TextView)?.text?.toString() == road } }.performClick()
        // Applying the filter leaves the one event of that severity.
        filter.findViewById<View>(R.id.updateButton).performClick()
        idleUntil { ids() == listOf("ev-news-1") }

        header.findViewById<View>(R.id.downloadButtonLayout).performClick()
        // ISO_8859_1 maps each byte to one char, so the PDF's header and the title written in it
        // can be matched as text.
        val pdf = String(viewedBytes(main), Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        assertTrue(pdf.contains("Road closure on Quay Road"))

        // The row is clicked at the position found by id, because the header takes position 0 and
        // shifts the events down.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Event)?.general?.id == "ev-news-1" }, 0)
        val screen = launch(EventActivity::class.java, shadowOf(main).nextStartedActivity)
        idleUntil { screen.findViewById<TextView>(R.id.titleTextView).text.toString() == "Road closure on Quay Road" }
    }

    @Test
    fun aManagerPublishesADraftAssignsItAndChangesItsDistribution() {
        val main = logInAndStart()
        val screen = open(main, "ev-inc-1")

        // Publishing is checked on the backend, where the status must become PUBLISHED.
        screen.findViewById<View>(R.id.publishButton).performClick()
        idleUntil { stored("ev-inc-1").str("publishing.currentStatus") == "PUBLISHED" }

        screen.findViewById<View>(R.id.assignLayout).performClick()
        pick(screen, "Rita Okafor")
        // After the person is chosen, the stored assignee id must be u-resp.
        idleUntil { stored("ev-inc-1").str("operational.assignedTo.general.id") == "u-resp" }

        screen.findViewById<View>(R.id.distributionChangeLayout).performClick()
        // The choice offered is the localized label of the MANAGER distribution, and the stored
        // value must become MANAGER.
        pick(screen, screen.getString(Event.Publishing.Distribution.MANAGER.stringResource()))
        idleUntil { stored("ev-inc-1").str("publishing.distribution") == "MANAGER" }
    }

    @Test
    fun aManagerRejectsAnEventWaitingForApproval() {
        // The event is put in the approval state on the backend before the screen loads it, so the
        // screen loads it in that state.
        stored("ev-inc-1").set("publishing.currentStatus", "READY_FOR_APPROVAL")
        val screen = open(logInAndStart(), "ev-inc-1")
        screen.findViewById<View>(R.id.rejectButton).performClick()
        // Rejecting must send the event back to DRAFT.
        idleUntil { stored("ev-inc-1").str("publishing.currentStatus") == "DRAFT" }
    }

    @Test
    fun aPublishedEventIsDownloadedAndFlagged() {
        val main = logInAndStart()
        val screen = open(main, "ev-news-1")

        screen.findViewById<View>(R.id.downloadButton).performClick()
        // The downloaded bytes must contain the event's title.
        assertTrue(String(viewedBytes(screen), Charsets.ISO_8859_1).contains("Road closure on Quay Road"))

        screen.findViewById<View>(R.id.reportButtonPair).performClick()
        val report = launch(ReportItemActivity::class.java, shadowOf(screen).nextStartedActivity)
        val send = report.findViewById<Button>(R.id.sendButton)
        // Send starts off, with no reason chosen.
        assertFalse(send.isEnabled)
        // "Other" needs a description.
        report.findViewById<View>(R.id.reasonButton).performClick()
        pick(report, report.getString(R.string.report_item_other))
        // "Other" alone keeps send off.
        assertFalse(send.isEnabled)
        report.findViewById<View>(R.id.reasonButton).performClick()
        pick(report, report.getString(R.string.report_item_spam))
        // Spam needs nothing more, so send turns on.
        assertTrue(send.isEnabled)
        send.performClick()
        idleUntil { backend.store.all("eventFlags").any { it.str("eventId") == "ev-news-1" } }
        // single() also proves that only one flag was stored.
        assertEquals(FlagRequest.Reason.SPAM.name, backend.store.all("eventFlags").single().str("reason"))
    }

    @Test
    fun anEventIsEditedThroughTheReportScreen() {
        val main = logInAndStart()
        val screen = open(main, "ev-inc-1")
        screen.findViewById<View>(R.id.editButton).performClick()
        // Edit opens the full report screen, launched from the started intent.
        val report = launch(IncidentReportActivity::class.java, shadowOf(screen).nextStartedActivity)
        type(report, R.id.publicDescriptionLayout, "A person left shop 12 without paying.")

        // Upload sends the edit; the test waits until the stored description changes.
        report.findViewById<View>(R.id.uploadButton).performClick()
        idleUntil { stored("ev-inc-1").str("general.descriptions.publicDescription") == "A person left shop 12 without paying." }
        // After an upload the event is still a draft, and the active event is cleared.
        assertEquals("DRAFT", stored("ev-inc-1").str("publishing.currentStatus"))
        assertNull(EventManager.getInstance().activeEvent)
    }

    @Test
    fun aSavedDraftIsSubmittedForApprovalWithEachKindOfItem() {
        grantLocation()
        logIn()
        // The draft is set as the active event before the report screen opens, so the screen shows
        // it.
        EventManager.getInstance().activeEvent = draft("Gate 2 blocked")
        val report = launch(IncidentReportActivity::class.java)
        // The draft's one company is shown as a single row.
        assertEquals("Van Hire Ltd", report.findViewById<ViewGroup>(R.id.involvedCompaniesListLayout).children
            .map { it.findViewById<TextView>(R.id.textView).text.toString() }.single())

        // Submitting must move the stored report to READY_FOR_APPROVAL; each kind of item is then
        // checked on the stored copy.
        report.findViewById<View>(R.id.submitButton).performClick()
        idleUntil { storedTitled("Gate 2 blocked")?.str("publishing.currentStatus") == "READY_FOR_APPROVAL" }
        val event = storedTitled("Gate 2 blocked")!!
        assertEquals("Lee", event.objects("details.sources.reporters").single().str("lastName"))
        assertEquals("https://news.example/van", event.objects("details.sources.websites").single().str("url"))
        assertEquals("Driver", event.objects("details.involvedPeople").single().str("involvement"))
        assertEquals("Van Hire Ltd", event.objects("details.involvedCompanies").single().str("name"))
        assertEquals("INTERNAL_AUDIENCE", event.objects("details.recommendations").single().str("audience"))
        // The creator is the logged-in account, whose id is u-scm.
        assertEquals("u-scm", event.str("general.creator.general.id"))
        assertEquals("Gate 2", event.objects("locations").single().str("address"))
        assertNull(EventManager.getInstance().activeEvent)
    }

    @Test
    fun aNewReportIsKeptAsADraftOrDiscarded() {
        grantLocation()
        logIn()
        var report = launch(IncidentReportActivity::class.java)
        type(report, R.id.publicDescriptionLayout, "Smoke by the generator")
        // Backing out opens a dialog. Its positive button keeps the draft, and the screen
        // finishes.
        report.onBackPressed()
        launch(DialogActivity::class.java, shadowOf(report).nextStartedActivity).findViewById<View>(R.id.positiveButton).performClick()
        idleUntil { report.isFinishing }

        // A new report screen must show the kept draft, with the description typed before.
        report = launch(IncidentReportActivity::class.java)
        assertEquals("Smoke by the generator", report.findViewById<TextView>(R.id.publicDescriptionTextView).text.toString())
        report.onBackPressed()
        // This time the negative button discards the draft, so the active event ends up null.
        launch(DialogActivity::class.java, shadowOf(report).nextStartedActivity).findViewById<View>(R.id.negativeButton).performClick()
        idleUntil { report.isFinishing }
        assertNull(EventManager.getInstance().activeEvent)
    }

    @Test
    fun theSimpleReportIsSentWithItsTypeAndDescription() {
        grantLocation()
        logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val report = launch(IncidentReportLiteActivity::class.java)
        val submit = report.findViewById<View>(R.id.submitButton)
        // The first visible type is chosen; hidden ones are skipped.
        report.findViewById<ViewGroup>(R.id.typeLayout).children.first { it.visibility == View.VISIBLE }.performClick()
        // A type alone is not enough: a description or media is needed too.
        assertFalse(submit.isEnabled)
        type(report, R.id.publicDescriptionLayout, "Broken fence by the car park")
        // Adding the description turns submit on.
        assertTrue(submit.isEnabled)

        submit.performClick()
        idleUntil { backend.store.all("events").any { it.str("general.descriptions.publicDescription") == "Broken fence by the car park" } }
        // single() also proves the report was stored once.
        val sent = backend.store.all("events").single { it.str("general.descriptions.publicDescription") == "Broken fence by the car park" }
        // The sent type must be the one the screen chose, and the creator must be u-guard, the id
        // of the account logged in.
        assertEquals(report.event.general?.type, sent.str("general.type"))
        assertEquals("u-guard", sent.str("general.creator.general.id"))
        // The completion dialog follows; it closes by itself, and the report with it.
        idleUntil { shadowOf(report).peekNextStartedActivity() != null }
        val completed = next(report, ImageDialogActivity::class.java)
        // Both the dialog and the report must finish by themselves within the limit of 10 passed
        // to idleUntil.
        idleUntil(10) { completed.isFinishing && report.isFinishing }
    }

    @Test
    fun aReportIsValidOnlyWithItsRequiredParts() {
        grantLocation()
        logIn()
        // Without a location the send buttons stay off.
        EventManager.getInstance().activeEvent = draft("No place", locations = null)
        val report = launch(IncidentReportActivity::class.java)
        assertFalse(report.findViewById<View>(R.id.submitButton).isEnabled)
        assertFalse(report.findViewById<View>(R.id.uploadButton).isEnabled)

        // The logged-in user becomes the creator of the complete copy.
        val user = com.pelvovik.core.android.service.PersistenceServices.getInstance().user
        val complete = draft("Complete").let {
            // With the creator, company, region and a publishing status and distribution added,
            // the draft passes isValid below.
            it.copy(general = it.general?.copy(creator = user, securityCompanyId = "sc-1", securityCompanyName = "Harbour Guard Services", regionId = "rg-1"),
                publishing = Event.Publishing(Event.Publishing.Status.DRAFT, Event.Publishing.Distribution.INTERNAL))
        }
        // The report form has no credibility row: an unrated report (0) is valid, one out of range is not.
        assertTrue(complete.isValid)
        // Each check below changes one field of the valid report and expects it to fail: a
        // credibility of 6, no descriptions, no start time, or no distribution.
        assertFalse(complete.copy(general = complete.general?.copy(credibility = 6)).isValid)
        assertFalse(complete.copy(general = complete.general?.copy(descriptions = null)).isValid)
        assertFalse(complete.copy(general = complete.general?.copy(eventStartTime = null)).isValid)
        assertFalse(complete.copy(publishing = complete.publishing?.copy(distribution = null)).isValid)
    }

    @Test
    fun theEventScreenDrawsItsPlaceAndOffersTheOperationsOfTheUsersRole() {
        // The screen's map draws on the screen's display, which Robolectric gives only when asked.
        withActivityContexts {
            // The recorded map calls are cleared, so drawn() sees only what this test's screen
            // draws.
            ShadowMapView.calls.clear()
            // Logs in as a supervisor account, whose role decides which operations the screen
            // shows.
            val main = logInAndStart("omar.haddad@harbourguard.example", "Harbour-sup-1")
            var screen = open(main, "ev-inc-1")
            // The event's marker must be drawn at its point on the map.
            idleUntil { ShadowMapView.drawn().filterIsInstance<MarkerOptions>().any { it.position == LatLng(51.5055, -0.0754) } }
            // A supervisor handles and publishes the drafts of internal distribution...
            idleUntil { screen.findViewById<View>(R.id.publishButton).visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.operationalLayout).visibility)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.editButton).visibility)
            // An event with no assignee shows "-".
            assertEquals("-", screen.findViewById<TextView>(R.id.assigneeTextView).text.toString())
            // The event's marker opens its place in detail.
            ShadowMapView.tap(ShadowMapView.drawn().filterIsInstance<MarkerOptions>().last { it.position == LatLng(51.5055, -0.0754) })
            val detail = next(screen, LocationDetailActivity::class.java)
            // The detail screen must show the place's address.
            idleUntil { shownTexts(detail.window.decorView).contains("10 River Walk, Harbour City") }

            // ...and only sees those for managers.
            stored("ev-inc-1").set("publishing.distribution", "MANAGER")
            // The screen is opened again, so it loads the changed distribution.
            screen = open(main, "ev-inc-1")
            idleUntil { screen.findViewById<TextView>(R.id.distributionTextView2).text.toString() == screen.getString(Event.Publishing.Distribution.MANAGER.stringResource()) }
            assertEquals(View.GONE, screen.findViewById<View>(R.id.publishButton).visibility)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.editButton).visibility)
        }
    }

    @Test
    fun aFollowUpTaskIsAddedToAnEvent() {
        // The task state is reset first, since this test adds a task.
        newTaskManager()
        // A follow-up task needs a task category of the user's services.
        backend.store.need("users", "u-scm").set("details.services", listOf("SECURITY"))
        val screen = open(logInAndStart(), "ev-inc-1")
        tap(screen, R.id.followUpTasksLayout)
        val list = next(screen, AddItemsActivity::class.java)
        tap(list, R.id.addButton)
        val editor = next(list, TaskEditActivity::class.java)
        nameTask(editor, "Check the cameras of shop 12")
        saveTask(editor, "Security", "Inspection")
        assertTrue(editor.isFinishing)
        // The list must hold the one task just saved.
        assertEquals(1, list.findViewById<ListView>(R.id.itemListLayout).adapter.count)
        tap(list, R.id.saveButton)

        // The event screen's count must read the plural label for one task.
        assertEquals(screen.getString(R.string.follow_up_tasks_plural_label, 1), screen.findViewById<TextView>(R.id.followUpTasksTextView).text.toString())
        idleUntil { stored("ev-inc-1").objects("followupTasks").any { it.str("name") == "Check the cameras of shop 12" } }
        // The backend must also gain the task, with type id tt-sec.
        idleUntil { backend.store.all("tasks").any { it.str("name") == "Check the cameras of shop 12" && it.str("taskTypeID") == "tt-sec" } }
    }

    @Test
    fun anAudioClipRecordedAndPlayedBackForAReportReachesTheStandIn() {
        grantLocation()
        // Recording needs the microphone permission, granted on the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        logIn()
        EventManager.getInstance().activeEvent = draft("Alarm at gate 2")
        val report = launch(IncidentReportActivity::class.java)
        // Type index 2 is the audio choice.
        val (list, media) = addMedia(report, 2)
        val audio = next(media, PickAudioActivity::class.java)
        val recorder = audio.supportFragmentManager.findFragmentById(R.id.audioFragment)!!.requireView()
        // The confirm button stays off until a clip is recorded.
        assertFalse(audio.findViewById<View>(R.id.button).isEnabled)
        // The first click starts recording and the second stops it. Between them, the test writes
        // the clip's bytes to the recording file.
        recorder.findViewById<View>(R.id.recordButton).performClick()
        // The microphone writes the clip while it records.
        val clip = "a recorded clip".toByteArray()
        File(audio.cacheDir, "audio_recording.m4a").writeBytes(clip)
        recorder.findViewById<View>(R.id.recordButton).performClick()
        settle()
        // A finished clip turns confirm on.
        assertTrue(audio.findViewById<View>(R.id.button).isEnabled)

        // It plays back from the clip it recorded.
        val playback = File(audio.cacheDir, "audio_playback.m4a")
        // The shadow player gets a duration of 3000 ms and no preparation delay for the playback
        // file, so the time reads 0:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playback.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        recorder.findViewById<View>(R.id.playStopButton).performClick()
        settle()
        // Playback must copy the recorded clip into the playback file byte for byte.
        assertTrue(playback.readBytes().contentEquals(clip))
        assertTrue(recorder.findViewById<TextView>(R.id.timeTextView).text.endsWith("/ 0:03"))
        tap(audio, R.id.button)

        // The bytes the backend serves for the uploaded item must equal the clip, and its stored
        // name must be the title typed.
        assertTrue(submitWithMedia(report, list, media, "Alarm sound").contentEquals(clip))
        assertEquals("Alarm sound", storedTitled("Alarm at gate 2")!!.objects("details.media").single().str("name"))
    }

    @Test
    fun aFollowUpsRecordedClipPlaysOnItsScreenAndStillPlaysOnceTheScreenIsTurned() {
        val main = logInAndStart()
        // A follow-up report not sent yet holds its clip as base64, and its list opens it with no id.
        val clip = "a recorded clip".toByteArray()
        // The clip is held as base64 and no url is given, as for a report not yet sent.
        val audio = Event.Details.MediaItem(Event.Details.MediaItem.Type.AUDIO, name = "Alarm sound", base64 = clip.encodeAudioToBase64String())
        // An empty id and the draft carrying this media open the screen on the unsent follow-up.
        EventActivity.Builder("", draft("Alarm at gate 3").run { copy(details = details!!.copy(media = listOf(audio))) }, false).startFrom(main)
        val screen = launch(EventActivity::class.java, shadowOf(main).nextStartedActivity)
        fun page(of: EventActivity) = of.supportFragmentManager.fragments.filterIsInstance<MediaFragment>().singleOrNull()?.view
        idleUntil { page(screen) != null }

        // The shadow player is told this file's duration of 3000 ms, so the page shows 0:03 once
        // it plays.
        val playback = File(screen.cacheDir, "media_playback")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, Uri.fromFile(playback)), ShadowMediaPlayer.MediaInfo(3000, 0))
        page(screen)!!.findViewById<View>(R.id.playStopButton).performClick()
        idleUntil { page(screen)!!.findViewById<TextView>(R.id.durationTextView).text == "0:03" }
        // The playback file must hold the decoded clip, equal to the bytes encoded above.
        assertTrue(playback.readBytes().contentEquals(clip))

        // Recreating the activity builds a new screen instance, whose media page must show the
        // duration again.
        val turned = controllerOf(screen).recreate().get()
        idleUntil { page(turned)?.findViewById<TextView>(R.id.durationTextView)?.text == "0:03" }
    }

    /** The report's media list, and the media screen that its add button opens, on which this type (camera, gallery, audio) is chosen. */
    private fun addMedia(report: Activity, type: Int): Pair<AddItemsActivity<*>, EventMediaActivity> {
        // Each step takes the screen that the previous click started.
        tap(report, R.id.mediaLayout)
        val list = next(report, AddItemsActivity::class.java)
        tap(list, R.id.addButton)
        val media = next(list, EventMediaActivity::class.java)
        // The type's position among the image children picks it: 0 is the camera and 2 is audio,
        // as the tests use.
        media.findViewById<ViewGroup>(R.id.typeLayout).children.filterIsInstance<ImageView>().elementAt(type).performClick()
        return list to media
    }

    /** Titles the media item, saves it to the list and the list to the report, submits it: the bytes the stand-in serves at the item's URL. */
    private fun submitWithMedia(report: IncidentReportActivity, list: Activity, media: Activity, name: String): ByteArray {
        // A media item needs a title.
        assertFalse(media.findViewById<View>(R.id.saveButton).isEnabled)
        // The title row opens an editor. Saving it, then the media screen, then the list carries
        // the item up to the report.
        tap(media, R.id.titleLayout)
        val editor = next(media, EditItemActivity::class.java)
        editor.findViewById<EditText>(R.id.longTextEditText).setText(name)
        tap(editor, R.id.saveButton)
        tap(media, R.id.saveButton)
        tap(list, R.id.saveButton)
        // The report's media count must read the plural label for one item.
        assertEquals(report.getString(R.string.media_items_plural_label, 1), report.findViewById<TextView>(R.id.mediaTextView).text.toString())
        // The title is read before submitting, so the stored event can be found by it afterwards.
        val title = report.event.general?.title!!
        report.findViewById<View>(R.id.submitButton).performClick()
        val url = { storedTitled(title)?.objects("details.media")?.singleOrNull()?.str("url") }
        // Waits until the item's URL is stored and its key, the part after /media/media/, is in
        // the backend's media map, then fetches those bytes.
        idleUntil { url()?.let { backend.store.media[it.substringAfter("/media/media/")] } != null }
        return URL(url()).readBytes()
    }

    @Test
    fun aPhotoTakenForAReportIsUploadedWithIt() {
        grantLocation()
        val app = RuntimeEnvironment.getApplication()
        // The camera permission and the camera feature are both set before the picker opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true)
        logIn()
        EventManager.getInstance().activeEvent = draft("Fence cut at gate 2")
        val report = launch(IncidentReportActivity::class.java)
        val (list, media) = addMedia(report, 0)
        val picker = next(media, PickImageActivity::class.java)
        // The device's camera writes its photo to the file the picker handed it.
        val camera = requested(picker, android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // An 800 by 600 JPEG is written to the EXTRA_OUTPUT URI of that request.
        app.contentResolver.openOutputStream(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)!!)!!.use {
            android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }
        // RESULT_OK with no data intent is returned to the picker for the camera request.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null)
        crop(picker)
        // The photo is cropped square, 500 a side.
        val photo = javax.imageio.ImageIO.read(submitWithMedia(report, list, media, "Cut fence").inputStream())
        // The 800 by 600 photo must come back 500 by 500 after cropping.
        assertEquals(listOf(500, 500), listOf(photo.width, photo.height))
    }

    /** Adds one item on the list that the report's row opens, through the editor that its add button opens. */
    private fun addItem(report: Activity, row: Int, fill: (EditItemActivity) -> Unit) {
        // Opens the row's list and adds one item through fill. It checks that the editor closed
        // and the list holds one item before saving the list.
        tap(report, row)
        val list = next(report, AddItemsActivity::class.java)
        tap(list, R.id.addButton)
        val editor = next(list, EditItemActivity::class.java)
        fill(editor)
        tap(editor, R.id.saveButton)
        assertTrue(editor.isFinishing)
        assertEquals(1, list.findViewById<ListView>(R.id.itemListLayout).adapter.count)
        tap(list, R.id.saveButton)
    }

    @Test
    fun theTimeAndEachKindOfItemAddedOnTheReportsScreensReachTheStandIn() {
        grantLocation()
        logIn()
        // The details are emptied, so every item on the stored event is one added below.
        EventManager.getInstance().activeEvent = draft("Van at gate 2").copy(details = Event.Details())
        val report = launch(IncidentReportActivity::class.java)

        // The start time: a date, then a time of day.
        tap(report, R.id.startTimeLayout)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2025, 5, 3) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Calendar counts months from 0, as the date picker does, so 5 is the same month in both.
        // Seconds are zeroed, but milliseconds keep their current value.
        val start = Calendar.getInstance().apply { set(2025, 5, 3, 9, 30, 0) }.time

        addItem(report, R.id.involvedPeopleLayout) { editor ->
            editor.findViewById<EditText>(R.id.firstNameEditText).setText("Bo")
            editor.findViewById<EditText>(R.id.lastNameEditText).setText("Diaz")
            editor.findViewById<View>(R.id.involvementTypeLayout).performClick()
            // The involvement is chosen from a list.
            pick(editor, "Witness")
        }
        addItem(report, R.id.involvedCompaniesLayout) { it.findViewById<EditText>(R.id.companyNameEditText).setText("Van Hire Ltd") }
        addItem(report, R.id.websitesLayout) { editor ->
            editor.findViewById<EditText>(R.id.urlEditText).setText("https://news.example/van")
            // A website needs a credibility.
            assertFalse(editor.findViewById<View>(R.id.saveButton).isEnabled)
            tap(editor, R.id.credibilityLayout)
            // Child 2 is the third star, which is stored as credibility "3".
            next(editor, SetRatingActivity::class.java).findViewById<ViewGroup>(R.id.ratingBar).getChildAt(2).performClick()
        }
        addItem(report, R.id.recommendationsLayout) { editor ->
            editor.findViewById<EditText>(R.id.longTextEditText).setText("Mark the bay")
            // A recommendation needs an audience.
            assertFalse(editor.findViewById<View>(R.id.saveButton).isEnabled)
            editor.findViewById<View>(R.id.audienceLayout).performClick()
            // The client label must be stored as CLIENT_AUDIENCE.
            pick(editor, editor.getString(R.string.audience_client_label))
        }

        // Upload sends the report, and the test waits for it by title.
        report.findViewById<View>(R.id.uploadButton).performClick()
        idleUntil { storedTitled("Van at gate 2") != null }
        val event = storedTitled("Van at gate 2")!!
        // Both times are divided by 60_000, so they are compared in whole minutes and leftover
        // milliseconds drop out.
        assertEquals(start.time / 60_000, Rfc3339DateJsonAdapter().fromJsonValue(event.str("general.eventStartTime"))!!.time / 60_000)
        assertEquals(listOf("Bo", "Diaz", "Witness"), event.objects("details.involvedPeople").single().let { listOf(it.str("firstName"), it.str("lastName"), it.str("involvement")) })
        assertEquals("Van Hire Ltd", event.objects("details.involvedCompanies").single().str("name"))
        assertEquals(listOf("https://news.example/van", "3"), event.objects("details.sources.websites").single().let { listOf(it.str("url"), it.str("credibility")) })
        assertEquals(listOf("CLIENT_AUDIENCE", "Mark the bay"), event.objects("details.recommendations").single().let { listOf(it.str("audience"), it.str("description")) })
    }

    @Test
    fun editingAnEventAsksBeforeItReplacesTheReportInHand() {
        val screen = open(logInAndStart(), "ev-inc-1")
        // A report is already in hand when edit is clicked, so the screen asks before replacing
        // it.
        EventManager.getInstance().activeEvent = draft("Half written")
        tap(screen, R.id.editButton)
        var dialog = next(screen, DialogActivity::class.java)
        assertTrue(shownTexts(dialog.window.decorView).contains(screen.getString(R.string.message_confirm_discard)))
        // Declining closes the dialog, starts nothing, and keeps the report in hand.
        tap(dialog, R.id.negativeButton)
        assertTrue(dialog.isFinishing)
        assertNull(shadowOf(screen).peekNextStartedActivity())
        assertEquals("Half written", EventManager.getInstance().activeEvent?.general?.title)

        tap(screen, R.id.editButton)
        dialog = next(screen, DialogActivity::class.java)
        // Accepting opens the report screen on the event being edited.
        tap(dialog, R.id.positiveButton)
        assertEquals("ev-inc-1", next(screen, IncidentReportActivity::class.java).event.general?.id)
    }

    @Test
    fun theQueueDropsAReportTheBackendRefusesAndKeepsOneItCannotReachUntilItCan() {
        grantLocation()
        logIn()
        // The queue belongs to EventManager; the tests poll isSynced until it has finished.
        val events = EventManager.getInstance()
        // The report screen queues its reports with their creator.
        fun queued(title: String) = draft(title).let { it.copy(general = it.general?.copy(creator = com.pelvovik.core.android.service.PersistenceServices.getInstance().user)) }
        // A follow-up report is queued without its creator: it is sent once, with the user's, and
        // the next report, queued while the queue rests after it, is sent in its turn.
        events.addEvent(draft("Follow-up"))
        // The follow-up queued without a creator must be stored once, with u-scm's id.
        idleUntil { events.isSynced() }
        assertEquals(listOf("u-scm"), backend.store.all("events").filter { it.str("general.title") == "Follow-up" }.map { it.str("general.creator.general.id") })
        // An edit of an event the backend no longer holds is refused (404) and dropped.
        events.addEvent(queued("Gone").let { it.copy(general = it.general?.copy(id = "ev-gone"), _forCreation = false) })
        idleUntil { events.isSynced() }
        // The refused edit must never appear in the store.
        assertNull(storedTitled("Gone"))

        // A report sent while the backend can't be reached stays queued, and the tray says so.
        backend.stop()
        // This report is queued while the backend is stopped.
        events.addEvent(queued("Sent later"))
        val tray = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
        val failed = RuntimeEnvironment.getApplication().getString(R.string.notification_label_incident_send_failure)
        // Waits, with a limit of 40, for a notification whose text is the send-failure string.
        idleUntil(40) { tray.allNotifications.any { it.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() == failed } }
        // The failed report must still be queued.
        assertFalse(events.isSynced())
        // Once the backend is back (a new one, which needs a new login), the next try, as the app makes on its next task check, sends it.
        backend.restart()
        // The restarted backend needs a new login before sending.
        logIn()
        // sendAllAsync tries the queue again; the test waits for the report to arrive and the
        // queue to empty.
        events.sendAllAsync()
        idleUntil { storedTitled("Sent later") != null && events.isSynced() }
        // The report must be stored exactly once.
        assertEquals(1, backend.store.all("events").count { it.str("general.title") == "Sent later" })
    }
}
