package com.pelvovik.srm.operator.android

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.PersonnelFilterActivity
import com.pelvovik.srm.operator.android.activity.TaskFilterActivity
import com.pelvovik.srm.operator.android.fragment.PersonnelFragment
import com.pelvovik.srm.operator.android.fragment.TasksFragment
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.io.File
import java.util.Date
import android.view.MenuItem
import server.BackendStandIn

/** The operator's tabs for a company with patrols, emergencies and transport, and its filtered lists. */
@RunWith(RobolectricTestRunner::class)
class OperatorTabsTest {
    companion object {
        /**
         * lateinit, set in start and read by stop, so stop must never run before start.
         */
        private lateinit var backend: BackendStandIn

        /** The seed, with its patrols' times moved to the last hour: the app lists patrols of the last two hours. */
        @BeforeClass @JvmStatic
        fun start() {
            // The path is relative to the working directory, so the tests must run from the
            // directory that holds stubs.
            val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
            // Moshi's RFC 3339 adapter turns the date into a JSON string. One hour back keeps
            // every patrol inside the two-hour window even if the tests run slowly.
            val recent = Rfc3339DateJsonAdapter().toJsonValue(Date(System.currentTimeMillis() - 3600_000)) as String
            seed.getAsJsonArray("patrols").forEach { patrol ->
                patrol.asJsonObject.addProperty("currentStatusTimestamp", recent)
                // The status audit entries are moved as well as the current status timestamp.
                // Every patrol in the seed must have a statusAudit array, or this line fails.
                patrol.asJsonObject.getAsJsonArray("statusAudit").forEach { it.asJsonObject.addProperty("timestamp", recent) }
            }
            // The changed seed goes to a temporary file that is deleted when the JVM exits, so the
            // original seed file is never written.
            val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
            backend = startBackend(file.path)
        }

        @AfterClass @JvmStatic
        fun stop() = backend.stop()
    }

    @After
    fun close() = closeLaunched()

    private lateinit var main: MainActivity
    /**
     * A getter rather than a stored field, so each use looks the view up in whatever main holds at
     * that moment.
     */
    private val navigation get() = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    @Before
    fun startLoggedIn() {
        grantLocation()
        logIn()
        main = launch(MainActivity::class.java)
        // Tests begin only once the tasks item is in the menu; before that, findItem returns null
        // and the title checks would fail.
        idleUntil { navigation.menu.findItem(R.id.action_tasks) != null }
    }

    /**
     * Returns the first fragment of type T that passes which. first throws NoSuchElementException
     * when no fragment matches.
     */
    private inline fun <reified T : Fragment> fragment(crossinline which: (T) -> Boolean = { true }) =
        main.supportFragmentManager.fragments.filterIsInstance<T>().first { which(it) }

    /**
     * Reads the rows from the adapter, so they count even when the list is not laid out. Items may
     * be of mixed types, which is why callers use filterIsInstance.
     */
    private fun rows(fragment: Fragment) = fragment.requireView().findViewById<ListView>(R.id.listView).adapter
        .let { adapter -> (0 until adapter.count).map { adapter.getItem(it) } }

    /** Opens the fragment's filter screen as a tap does, taps the choice with this text in the row group, then Update. */
    private fun filter(fragment: Fragment, screen: Class<out AppCompatActivity>, group: Int, choice: String) {
        fragment.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
        val intent = shadowOf(main).nextStartedActivity
        // Asserting the target class makes sure the test fails here, rather than launching the
        // wrong filter screen.
        assertEquals(screen.name, intent.component?.className)
        val filterScreen = launch(screen, intent)
        // The row picked is the first child of the group that has a direct TextView child whose
        // text equals choice. Every child must be a ViewGroup, and a choice that is not found
        // throws.
        filterScreen.findViewById<ViewGroup>(group).children
            .first { row -> (row as ViewGroup).children.any { (it as? TextView)?.text == choice } }.performClick()
        filterScreen.findViewById<View>(R.id.updateButton).performClick()
        idleUntil { true }
    }

    @Test
    fun theCompanysServicesAddTaskTabsAndTheTypeSwitch() {
        // Before another type is picked from More, the tasks tab carries the patrol title.
        assertEquals(main.getString(R.string.patrol_action), navigation.menu.findItem(R.id.action_tasks).title)
        navigation.selectedItemId = R.id.action_more
        idleUntil { true }
        // The More tab shows its items in a popup window. Its content is read as a ListView whose
        // items are MenuItems.
        val more = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val items = (0 until more.adapter.count).map { (more.adapter.getItem(it) as MenuItem).itemId }
        assertTrue(items.containsAll(listOf(R.id.action_patrols, R.id.action_emergencies, R.id.action_transports)))

        // The click is made by the item's position in the popup, found from its id.
        more.performItemClick(null, items.indexOf(R.id.action_emergencies), 0)
        idleUntil { navigation.menu.findItem(R.id.action_tasks)?.title == main.getString(R.string.emergencies_label) }
        // More than one TasksFragment may be held by the manager. The one that is added and is not
        // for patrols is the one the switch brought in.
        assertEquals("Emergency", fragment<TasksFragment> { it.isAdded && it.type != "Patrol" }.type)
    }

    @Test
    fun thePatrolListFiltersByStatus() {
        navigation.selectedItemId = R.id.action_tasks
        val patrols = fragment<TasksFragment> { it.type == "Patrol" }
        // Both patrols, moved into the window in start, must be listed before filtering. Otherwise
        // a list of one could pass the filter check without the filter doing anything.
        idleUntil { rows(patrols).filterIsInstance<Patrol>().size == 2 }

        // The choice is matched by the status's displayed string from stringResource, so it
        // follows the app's current language.
        filter(patrols, TaskFilterActivity::class.java, R.id.statusLayout, main.getString(Patrol.Status.IN_PROGRESS.stringResource()))
        assertEquals(listOf("pt-1"), rows(patrols).filterIsInstance<Patrol>().map { it.id })
    }

    @Test
    fun thePersonnelListFiltersByRole() {
        val personnel = fragment<PersonnelFragment>()
        // More than one user must be listed before filtering, or the role filter would have
        // nothing to remove.
        idleUntil { rows(personnel).filterIsInstance<User>().size > 1 }

        filter(personnel, PersonnelFilterActivity::class.java, R.id.roleLayout, main.getString(Role.GUARD.stringResource()))
        assertEquals(listOf("u-guard"), rows(personnel).filterIsInstance<User>().map { it.general?.id })
    }
}
