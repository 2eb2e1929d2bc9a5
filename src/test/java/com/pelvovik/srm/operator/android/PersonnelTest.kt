/*
 * Robolectric tests that drive the operator app screen by screen, clicking views and then checking
 * both what the screens show and what the backend store holds. Each test starts with startMain,
 * which logs in a user and launches MainActivity. From there, next() opens each following screen
 * from the intent the previous one recorded, so screens must be opened in the order they were
 * started. Text goes in through type(), which opens the shared edit screen. Sent messages are
 * checked by polling backend.store through messagesTo. After each test, close() shuts whatever was
 * launched.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import android.view.ViewGroup
import androidx.core.view.children
import com.pelvovik.core.android.activity.AssetActivity
import com.pelvovik.core.android.activity.CalendarActivity
import com.pelvovik.core.android.activity.MessageFilterActivity
import com.pelvovik.core.android.activity.EditItemActivity
import com.pelvovik.core.android.activity.Fragtivity
import com.pelvovik.core.android.activity.MessageActivity
import com.pelvovik.core.android.activity.PatrolDefinitionListActivity
import com.pelvovik.core.android.activity.PersonnelActivity
import com.pelvovik.core.android.activity.PersonnelDashboardsActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.fragment.AccountFragment
import com.pelvovik.core.android.fragment.DashboardFragment
import com.pelvovik.core.android.fragment.MessagesFragment
import com.pelvovik.core.android.fragment.PatrolDefinitionFragment
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.view.PersonnelStatusIndicator
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.fragment.PersonnelFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.str
import java.time.Duration
import java.time.Instant

/** A colleague's card from the Personnel tab, the operations dashboards, and messages. */
@RunWith(RobolectricTestRunner::class)
class PersonnelTest : StandInTest() {
    /**
     * Runs after every test so that activities launched by one test do not leak into the next.
     */
    @After
    fun close() = closeLaunched()

    /**
     * The clock, location grant and login must all happen before MainActivity is launched, so the
     * first screen already sees a logged-in user.
     */
    private fun startMain(email: String, password: String): MainActivity {
        // The device's clock is the real time, as the stand-in's.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        grantLocation()
        logIn(email, password)
        return launch(MainActivity::class.java)
    }

    /**
     * Robolectric's nextStartedActivity removes the oldest intent that `from` started, so each
     * call takes the next one. Calling it when nothing was started hands null to launch.
     */
    private inline fun <reified T : Activity> next(from: Activity): T = launch(T::class.java, shadowOf(from).nextStartedActivity)

    /** Taps the list row of the first item that matches, as a finger does. */
    private fun tapRow(fragment: Fragment, matches: (Any?) -> Boolean) {
        // Reads the list's adapter rather than its child views, so rows that are not laid out yet
        // still count.
        val list = fragment.requireView().findViewById<ListView>(R.id.listView)
        // Rows load asynchronously, so this waits until at least one item matches before searching
        // for it.
        idleUntil { (0 until list.adapter.count).any { matches(list.adapter.getItem(it)) } }
        // first throws if nothing matches, which can only happen if the adapter drops the item
        // between the wait and this line.
        val position = (0 until list.adapter.count).first { matches(list.adapter.getItem(it)) }
        // Passes a null view and id 0, which is enough for the click listener that opens the item.
        list.performItemClick(null, position, 0)
    }

    /**
     * Clicking `row` must open EditItemActivity. The text is then saved from there back into
     * `screen`.
     */
    private fun type(screen: Activity, row: Int, text: String) {
        screen.findViewById<View>(row).performClick()
        val editor = next<EditItemActivity>(screen)
        editor.findViewById<EditText>(R.id.longTextEditText).setText(text)
        editor.findViewById<Button>(R.id.saveButton).performClick()
        // Waiting for the editor to finish keeps a second type() call from starting before the
        // first value has been saved.
        idleUntil { editor.isFinishing }
    }

    /** Lets the next frame come, in which a list lays out rows it was given since the last one. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Reads the store afresh on every call, so it can be used inside idleUntil conditions that
     * poll until a message arrives.
     */
    private fun messagesTo(userId: String) = backend.store.all("messages").filter { it.str("recipientId") == userId }

    @Test
    fun aColleaguesCardSendsThemAMessageAndAssignsThemAPatrol() {
        val main = startMain("sam.carter@harbourguard.example", "Harbour-scm-1")
        val personnel = main.supportFragmentManager.fragments.filterIsInstance<PersonnelFragment>().single()
        // Opens the colleague card for the user whose id is u-guard.
        tapRow(personnel) { (it as? User)?.id == "u-guard" }
        val card = next<PersonnelDashboardsActivity>(main)
        // startsWith leaves room for anything the card adds after the name.
        assertTrue(card.findViewById<TextView>(R.id.nameValueText).text.startsWith("Gabe Lindqvist"))

        card.findViewById<View>(R.id.sendMessageLayout).performClick()
        val message = next<MessageActivity>(card)
        // The title and body are entered separately, each through its own round trip to the edit
        // screen.
        type(message, R.id.outTitleLayout, "Gate 2")
        type(message, R.id.outBodyLayout, "Please check gate 2 at 10.")
        // The card fills in the recipient on its own; the test never picks one.
        assertEquals("Gabe Lindqvist", message.findViewById<TextView>(R.id.outRecipientsTextView).text.toString())
        message.findViewById<Button>(R.id.send).performClick()
        // Waits until the message is stored with the logged-in sender's id, which is u-scm.
        idleUntil { messagesTo("u-guard").any { it.str("title") == "Gate 2" && it.str("senderId") == "u-scm" } }
        // single also fails if the same title was stored twice.
        assertEquals("Please check gate 2 at 10.", messagesTo("u-guard").single { it.str("title") == "Gate 2" }.str("body"))

        card.findViewById<View>(R.id.assignPatrolLayout).performClick()
        val definitions = next<PatrolDefinitionListActivity>(card)
        val list = definitions.supportFragmentManager.fragments.filterIsInstance<PatrolDefinitionFragment>().single()
        // Picking a definition is what assigns the patrol. The proof is a PATROL_START
        // notification for pd-1 addressed to the colleague.
        tapRow(list) { (it as? PatrolDefinition)?.id == "pd-1" }
        idleUntil { messagesTo("u-guard").any { it.str("notificationType") == "PATROL_START" && it.str("objectId") == "pd-1" } }
        // The definition list closes itself after the choice.
        assertTrue(definitions.isFinishing)
    }

    @Test
    fun theDashboardsCountPersonnelByRoleAndShowPatrolsByDay() {
        val main = startMain("sam.carter@harbourguard.example", "Harbour-scm-1")
        // Fragtivity.with starts a Fragtivity that hosts the DashboardFragment. next then launches
        // it.
        Fragtivity.with(main, DashboardFragment())
        val screen = next<Fragtivity>(main)
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Looks only at child views the RecyclerView has already laid out. A row that is not
        // attached yet gives null, so callers advance a frame between checks.
        fun row(title: Int) = (0 until rows.childCount).map { rows.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.lblTitle).text == screen.getString(title) }
        // The personnel row counts as loaded once its description mentions the guard role.
        idleUntil { frame(); row(R.string.personnel_label)?.findViewById<TextView>(R.id.lblDescription)?.text?.contains(screen.getString(R.string.role_guard)) == true }
        // Formatting the description string with an empty argument gives its fixed text.
        // startsWith therefore only checks that the patrol description has been filled in,
        // whatever the value is.
        idleUntil { frame(); row(R.string.service_patrol_single_site)?.findViewById<TextView>(R.id.lblDescription)?.text?.startsWith(screen.getString(R.string.patrol_dashboard_description, "")) == true }

        row(R.string.personnel_label)!!.performClick()
        val byRole = next<PersonnelActivity>(screen)
        val roles = byRole.findViewById<RecyclerView>(R.id.recyclerView)
        // The role list is built asynchronously, so frames are advanced until it has rows.
        idleUntil { frame(); roles.childCount > 0 }
        val responder = (0 until roles.childCount).map { roles.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_role).text == byRole.getString(R.string.role_responder) }
        // Exactly one responder exists, and the count is shown as text.
        assertEquals("1", responder.findViewById<TextView>(R.id.tv_count).text)
        val bar = responder.findViewById<PersonnelStatusIndicator>(R.id.personnel_dashboard)
        // Each child of the indicator is tagged with one status. One AVAILABLE child means one
        // responder, who is available.
        assertEquals(listOf(User.Operational.Status.AVAILABLE), (0 until bar.childCount).map { bar.getChildAt(it).tag })
        responder.performClick()
        val ofRole = next<Fragtivity>(byRole)
        // Fully qualified because the app's own PersonnelFragment is imported under the same
        // simple name.
        val people = ofRole.supportFragmentManager.fragments.filterIsInstance<com.pelvovik.core.android.fragment.PersonnelFragment>().single()
        val peopleList = people.requireView().findViewById<ListView>(R.id.listView)
        idleUntil { (0 until peopleList.adapter.count).any { peopleList.adapter.getItem(it) is User } }
        // mapNotNull skips any adapter items that are not users, so the assertion covers only the
        // people shown.
        assertEquals(listOf("u-resp"), (0 until peopleList.adapter.count).mapNotNull { (peopleList.adapter.getItem(it) as? User)?.id })

        row(R.string.service_patrol_single_site)!!.performClick()
        val calendar = next<CalendarActivity>(screen)
        // The number of day columns is fixed by the calendar screen, not by the data.
        assertEquals(15, calendar.findViewById<LinearLayout>(R.id.daysLayout).childCount)
        val items = calendar.findViewById<LinearLayout>(R.id.itemsLayout)
        fun titles() = items.children.map { it.findViewById<TextView>(R.id.lblTitle).text.toString() }.toList()
        // The mall's patrol is scheduled every day, the Docklands round on Fridays and Saturdays only.
        idleUntil { titles().firstOrNull() == "Mall perimeter" }
        // If only one title is present, drop(1) is empty and all holds trivially.
        assertTrue(titles().drop(1).all { it == "Docklands mobile round" })
        // The empty-state text stays hidden because patrols exist.
        assertEquals(View.GONE, calendar.findViewById<View>(R.id.emptyTextView).visibility)
    }

    @Test
    fun aNewMessageFromTheInboxGoesToTheChosenRecipient() {
        val main = startMain("sam.carter@harbourguard.example", "Harbour-scm-1")
        val account = main.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single()
        account.requireView().findViewById<View>(R.id.notificationsView).performClick()
        val inbox = next<Fragtivity>(main)
        val messages = inbox.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()
        messages.requireView().findViewById<View>(R.id.navButton).performClick()
        val message = next<MessageActivity>(inbox)

        // The recipient picker offers the users the app has heard of.
        idleUntil { UserManager.getInstance().users.any { it.id == "u-drv" } }
        // The users have loaded by this point, so the picker can offer u-drv.
        message.findViewById<View>(R.id.outRecipientsLayout).performClick()
        val picker = next<PickItemActivity>(message)
        val rows = picker.findViewById<ListView>(R.id.listView)
        // Selects the row, and 165 then confirms the choice.
        rows.performItemClick(null, (0 until rows.adapter.count).first { (rows.adapter.getItem(it) as? User)?.id == "u-drv" }, 0)
        picker.findViewById<Button>(R.id.button).performClick()
        idleUntil { message.findViewById<TextView>(R.id.outRecipientsTextView).text == "Dana Kim" }
        // With a recipient but no title or body yet, sending is still disabled.
        assertTrue(!message.findViewById<Button>(R.id.send).isEnabled)

        type(message, R.id.outTitleLayout, "Van keys")
        type(message, R.id.outBodyLayout, "The van keys are at the front desk.")
        message.findViewById<Button>(R.id.send).performClick()
        idleUntil { messagesTo("u-drv").any { it.str("title") == "Van keys" && it.str("senderId") == "u-scm" } }
    }

    @Test
    fun theInboxOpensAndAnswersMessagesAndHidesReadOnes() {
        // Logs in as the guard, who receives m-1 and m-2.
        val main = startMain("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")
        val account = main.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single()
        account.requireView().findViewById<View>(R.id.notificationsView).performClick()
        val inbox = next<Fragtivity>(main)
        val messages = inbox.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()
        tapRow(messages) { (it as? UserMessage)?.id == "m-1" }

        val message = next<MessageActivity>(inbox)
        assertEquals("Welcome", message.findViewById<TextView>(R.id.inTitleTextView).text)
        // Opening the message is enough to acknowledge it; nothing else is clicked before the
        // backend records acknowledgedAt.
        idleUntil { backend.store.get("messages", "m-1")?.str("acknowledgedAt") != null }

        // Reply fills in the recipient u-mgr and a "Re: " title, so only the body is typed.
        message.findViewById<Button>(R.id.replyButton).performClick()
        type(message, R.id.outBodyLayout, "Thank you.")
        message.findViewById<Button>(R.id.send).performClick()
        idleUntil { messagesTo("u-mgr").any { it.str("senderId") == "u-guard" && it.str("body") == "Thank you." && it.str("title") == "Re: Welcome" } }

        // A message about an asset opens the asset.
        tapRow(messages) { (it as? UserMessage)?.id == "m-2" }
        // The same inbox started this screen too, so next takes the newer intent.
        val aboutAsset = next<MessageActivity>(inbox)
        val linked = aboutAsset.findViewById<View>(R.id.objectLayout)
        // The linked asset loads after the screen opens, and its row only becomes visible once
        // filled.
        idleUntil { linked.visibility == View.VISIBLE && linked.findViewById<TextView>(R.id.titleTextView).text == "Radio 1" }
        linked.performClick()
        // Only checks which activity the click would start; that activity is not launched.
        assertEquals(AssetActivity::class.java.name, shadowOf(aboutAsset).nextStartedActivity.component?.className)

        // Hide read: the acknowledged welcome leaves the list.
        messages.requireView().findViewById<View>(R.id.filterButtonLayout).performClick()
        val filter = next<MessageFilterActivity>(inbox)
        // Finds the status row whose TextView carries the hide-read label and toggles it.
        filter.findViewById<ViewGroup>(R.id.statusLayout).children
            .first { row -> (row as ViewGroup).children.any { (it as? TextView)?.text == filter.getString(R.string.filter_labels_hide_read_labels) } }
            .performClick()
        // Leaving the filter screen applies the filter to the inbox list.
        filter.findViewById<View>(R.id.backButtonView).performClick()
        val list = messages.requireView().findViewById<ListView>(R.id.listView)
        // m-1 was acknowledged earlier in this test, so it is the one hidden, while the unread m-2
        // stays.
        idleUntil { (0 until list.adapter.count).map { (list.adapter.getItem(it) as? UserMessage)?.id }.let { "m-2" in it && "m-1" !in it } }
    }
}
