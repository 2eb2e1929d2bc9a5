/*
 * Runs the asset screens end to end against a local backend. Tests edit the stored JSON before
 * starting and read it afterwards to check what the app sent. Each test logs in as one of several
 * users, opens screens with launch or with next from the screen that started them, taps buttons
 * and polls with idleUntil until the backend or the views catch up. Before each test a new
 * TaskManager is made and location is granted. After each test the launched screens close and both
 * the backend and the TaskManager are replaced.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.activity.AddItemsActivity
import com.pelvovik.core.android.activity.AssetActivity
import com.pelvovik.core.android.activity.AssetFilterActivity
import com.pelvovik.core.android.activity.AssetListActivity
import com.pelvovik.core.android.activity.DialogActivity
import com.pelvovik.core.android.activity.IncidentReportActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.TaskEditActivity
import com.pelvovik.core.android.fragment.AssetsFragment
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.srm.operator.android.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.json
import server.objects
import server.set
import server.str

/** Assets: the list with its search, filter and badge, an asset's actions and hand-overs, its tasks, and my assets. */
@RunWith(RobolectricTestRunner::class)
class AssetsTest : StandInTest() {
    @Before
    fun newStart() {
        newTaskManager()
        grantLocation()
    }

    /** The next test's app, of this class or another, starts against a fresh stand-in and TaskManager, out of reach of this one's leftover calls. */
    @After
    fun close() {
        closeLaunched()
        backend.stop()
        backend = startBackend()
        newTaskManager()
    }

    /**
     * Each user is an email and password pair passed to logInAs.
     */
    private val manager = "mia.novak@harbourguard.example" to "Harbour-mgr-1"
    private val responder = "rita.okafor@harbourguard.example" to "Harbour-resp-1"
    private val guard = "gabe.lindqvist@harbourguard.example" to "Harbour-guard-1"

    /** Logs in, also over another user's session, as the login screen does. */
    private fun logInAs(user: Pair<String, String>) {
        // Waiting until the stored user's email matches ensures the new session, not the previous
        // user's, is in place before the test continues.
        logInFully(user.first, user.second)
        idleUntil { PersistenceServices.getInstance().user?.general?.email == user.first }
    }

    /**
     * Returns the stored JSON object itself; tests change it in place before logging in, and the
     * app then loads those changes.
     */
    private fun stored(id: String) = backend.store.get("assets", id)!!

    /**
     * Starts AssetActivity for the id from a plain host and returns only once the name view has
     * text, meaning the asset has loaded.
     */
    private fun assetScreen(id: String): AssetActivity {
        val host = launch(Activity::class.java)
        AssetActivity.Builder(id).startFrom(host)
        return next(host, AssetActivity::class.java).also { screen ->
            idleUntil { screen.findViewById<TextView>(R.id.nameTextView).text.isNotEmpty() }
        }
    }

    private fun status(screen: Activity) = screen.findViewById<TextView>(R.id.statusTextView).text.toString()

    /** Picks the row whose text is the name, in a picker that may have a search row first. */
    private fun pick(picker: PickItemActivity, name: String) {
        picker.findViewById<ListView>(R.id.listView).apply {
            // Takes the first row whose shown texts include the name; first throws if there is no
            // such row, which fails the test.
            val position = (0 until adapter.count).first { row ->
                (adapter.getView(row, null, this) as? ViewGroup)?.let { shownTexts(it) }.orEmpty().contains(name)
            }
            // Clicks through performItemClick with the row's own view, as a tap would.
            performItemClick(adapter.getView(position, null, this), position, 0)
        }
        settle()
    }

    /**
     * Keeps only the items that are Asset, so other rows are left out of counts and comparisons.
     */
    private fun rows(fragment: Fragment) = fragment.requireView().findViewById<ListView>(R.id.listView).adapter
        .let { adapter -> (0 until adapter.count).mapNotNull { adapter.getItem(it) as? Asset } }

    @Test
    fun theAssetsTabSearchesFiltersAndBadgesAssetsBeingReturned() {
        // Marking one asset RETURNING before login is what makes the tab's badge show.
        stored("a-van-1").addProperty("currentStatus", "RETURNING")
        logInAs(manager)
        val main = launch(MainActivity::class.java)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        openTab(main, R.id.action_assets)
        val assets = main.supportFragmentManager.fragments.filterIsInstance<AssetsFragment>().first()
        // Four assets before any search or filter.
        idleUntil { rows(assets).size == 4 }

        assets.requireView().findViewById<EditText>(R.id.searchEditText).setText("Radio")
        assets.requireView().findViewById<View>(R.id.searchButton).performClick()
        idleUntil { rows(assets).map { it.id } == listOf("a-radio-1") }
        // The badge stays visible while the search narrows the list.
        assertTrue(navigation.getBadge(R.id.action_assets)?.isVisible == true)

        // The delete button clears the search, so all four assets come back.
        assets.requireView().findViewById<View>(R.id.deleteButton).performClick()
        idleUntil { rows(assets).size == 4 }
        assets.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
        val filter = next(main, AssetFilterActivity::class.java)
        val unavailable = main.getString(Asset.Status.UNAVAILABLE.stringResource())
        // Taps the status row that shows the Unavailable label; after updating, only the ladder
        // remains.
        filter.findViewById<ViewGroup>(R.id.statusLayout).children.first { shownTexts(it).contains(unavailable) }.performClick()
        tap(filter, R.id.updateButton)
        idleUntil { rows(assets).map { it.id } == listOf("a-ladder-1") }
    }

    @Test
    fun scrollingToTheEndOfTheAssetsTabShowsEachAssetOnceUnderItsCount() {
        (1..25).forEach { backend.store.save("assets", stored("a-phone-1").deepCopy().set("id", "a-extra-$it").set("name", "Spare phone $it")) }
        logInAs(manager)
        val main = launch(MainActivity::class.java)
        openTab(main, R.id.action_assets)
        val assets = main.supportFragmentManager.fragments.filterIsInstance<AssetsFragment>().first()
        // The first page stops at 20 rows.
        idleUntil { rows(assets).size == 20 }

        val list = assets.requireView().findViewById<ListView>(R.id.listView)
        // Scrolling to the last row makes the tab fetch the next page.
        list.setSelection(list.adapter.count - 1)
        settle()
        idleUntil { rows(assets).size > 20 }
        settle()
        // Sorted ids from the store and from the list must match exactly, so a missing or
        // duplicated asset fails the test.
        assertEquals(backend.store.all("assets").mapNotNull { it.str("id") }.sorted(), rows(assets).mapNotNull { it.id }.sorted())
        list.setSelection(0)
        settle()
        // The header shows the total of 29: the four seeded assets plus the 25 copies.
        assertEquals(main.getString(R.string.description_show_result, "29"), assets.requireView().findViewById<TextView>(R.id.filterTextView).text.toString())
    }

    @Test
    fun aSupervisorMakesAnAssetAvailableAndAsksForAReturn() {
        logInAs(manager)
        val ladder = assetScreen("a-ladder-1")
        // For the unavailable ladder, the supervisor's right button offers to make it available.
        assertEquals(ladder.getString(R.string.action_make_available), ladder.findViewById<Button>(R.id.rightButton).text.toString())
        tap(ladder, R.id.rightButton)
        idleUntil { stored("a-ladder-1").str("currentStatus") == "AVAILABLE" }
        idleUntil { status(ladder) == ladder.getString(Asset.Status.AVAILABLE.stringResource()) }
        // The left button then takes the ladder back to unavailable.
        tap(ladder, R.id.leftButton)
        idleUntil { stored("a-ladder-1").str("currentStatus") == "UNAVAILABLE" }

        val radio = assetScreen("a-radio-1")
        assertEquals(radio.getString(R.string.action_request_return), radio.findViewById<Button>(R.id.rightButton).text.toString())
        tap(radio, R.id.rightButton)
        // Asking for the radio's return sends a RETURN_REQUESTED message to u-guard, the guard who
        // holds it.
        idleUntil { backend.store.all("messages").any { it.str("recipientId") == "u-guard" && it.str("notificationType") == "RETURN_REQUESTED" } }
    }

    @Test
    fun anAssetIsHandedOverAcceptedReturnedAndTakenBack() {
        logInAs(responder)
        logInAs(manager)
        val phone = assetScreen("a-phone-1")
        tap(phone, R.id.rightButton)
        // The picker starts only after a call returns, so the test waits for the next started
        // activity before taking it.
        idleUntil { shadowOf(phone).peekNextStartedActivity() != null }
        pick(next(phone, PickItemActivity::class.java), "Rita Okafor")
        // Handing the phone over puts it in DEPLOYING with the responder as its assignee.
        idleUntil { stored("a-phone-1").str("currentStatus") == "DEPLOYING" }
        assertEquals("u-resp", stored("a-phone-1").str("currentAssignee.general.id"))

        logInAs(responder)
        val mine = assetScreen("a-phone-1")
        assertEquals(mine.getString(R.string.accept_action), mine.findViewById<Button>(R.id.rightButton).text.toString())
        tap(mine, R.id.rightButton)
        idleUntil { stored("a-phone-1").str("currentStatus") == "IN_USE" }
        // Accepting also adds the phone to the responder's assigned assets in the stored user
        // record.
        assertTrue(backend.store.get("users", "u-resp")!!.objects("operational.assignedAssets").any { it.str("id") == "a-phone-1" })

        // The button reads Return only once the accepted state has reloaded.
        idleUntil { mine.findViewById<Button>(R.id.rightButton).text == mine.getString(R.string.action_return) }
        tap(mine, R.id.rightButton)
        idleUntil { shadowOf(mine).peekNextStartedActivity() != null }
        pick(next(mine, PickItemActivity::class.java), "Mia Novak")
        // Returning the phone to the manager puts it in RETURNING until the manager takes it back.
        idleUntil { stored("a-phone-1").str("currentStatus") == "RETURNING" }

        logInAs(manager)
        val back = assetScreen("a-phone-1")
        tap(back, R.id.rightButton)
        idleUntil { stored("a-phone-1").str("currentStatus") == "AVAILABLE" }
        // Taking the phone back removes it from the responder's assigned assets.
        assertTrue(backend.store.get("users", "u-resp")!!.objects("operational.assignedAssets").none { it.str("id") == "a-phone-1" })
    }

    @Test
    fun rejectingAHandOverReturnsTheAssetAndOffersAnIncidentReport() {
        // Sets up a hand-over to the guard that is still waiting for acceptance.
        stored("a-van-1").apply {
            addProperty("currentStatus", "DEPLOYING")
            add("currentAssignee", json("general" to json("id" to "u-guard", "firstName" to "Gabe", "lastName" to "Lindqvist", "roles" to listOf("GUARD"))))
        }
        logInAs(guard)
        val van = assetScreen("a-van-1")
        assertEquals(van.getString(R.string.reject_action), van.findViewById<Button>(R.id.leftButton).text.toString())
        tap(van, R.id.leftButton)
        // Rejecting the hand-over sends the van back to AVAILABLE.
        idleUntil { stored("a-van-1").str("currentStatus") == "AVAILABLE" }

        idleUntil { shadowOf(van).peekNextStartedActivity() != null }
        val dialog = next(van, DialogActivity::class.java)
        tap(dialog, R.id.positiveButton)
        // Either the dialog or the asset screen may start the incident report, so the next started
        // activity of either one is accepted.
        assertEquals(IncidentReportActivity::class.java.name, shadowOf(dialog).nextStartedActivity?.component?.className
            ?: shadowOf(van).nextStartedActivity?.component?.className)
    }

    @Test
    fun aSupervisorAddsATaskToAnAsset() {
        // The supervisor's services give the editor a task category; the main screen behind fetches the task types.
        backend.store.need("users", "u-sup").set("details.services", listOf("SECURITY"))
        logInAndLoadTasks("omar.haddad@harbourguard.example", "Harbour-sup-1")
        val ladder = assetScreen("a-ladder-1")
        // The label must read as one task before the list is opened.
        idleUntil { ladder.findViewById<TextView>(R.id.tasksTextView).text.toString() == ladder.getString(R.string.task_items_plural_label, 1) }
        tap(ladder, R.id.tasksButton)
        idleUntil { shadowOf(ladder).peekNextStartedActivity() != null }
        val list = next(ladder, AddItemsActivity::class.java)
        // The one existing task is listed.
        assertEquals(1, list.findViewById<ListView>(R.id.itemListLayout).adapter.count)

        tap(list, R.id.addButton)
        val editor = next(list, TaskEditActivity::class.java)
        nameTask(editor, "Inspect the ladder feet")
        saveTask(editor, "Security", "Inspection")
        // The new task has joined the list; the wait after saving checks that it reaches the
        // backend linked to the ladder.
        assertEquals(2, list.findViewById<ListView>(R.id.itemListLayout).adapter.count)

        tap(list, R.id.saveButton)
        idleUntil { backend.store.all("tasks").any { it.str("name") == "Inspect the ladder feet" && it.str("assetId") == "a-ladder-1" } }
    }

    @Test
    fun myAssetsListTheAssetsIHold() {
        logInAs(guard)
        // An empty Intent opens the list of assets held by the logged-in user.
        val screen = launch(AssetListActivity::class.java, Intent())
        val assets = screen.supportFragmentManager.findFragmentById(R.id.fragment) as AssetsFragment
        // The guard holds only the radio.
        idleUntil { rows(assets).map { it.name } == listOf("Radio 1") }
    }
}
