/*
 * Uses VisitorManager directly to sign visitors in and out, and checks the profile's services
 * screen, against a local backend whose stored visits are read back. The refresh calls fill the
 * manager's fields in the background, so the tests poll for those fields. The sign-in, sign-out
 * and pass calls return streams that are read with blockingFirst. Every test starts logged in as
 * the guard and closes the screens it launched when it ends.
 */
package com.pelvovik.core.android.service

import android.widget.ListView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.ProfileActivity
import com.pelvovik.core.android.activity.ServicesActivity
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.model.entity.Visitor
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.srm.operator.android.closeLaunched
import com.pelvovik.srm.operator.android.idleUntil
import com.pelvovik.srm.operator.android.launch
import com.pelvovik.srm.operator.android.logIn
import com.pelvovik.srm.operator.android.StandInTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.str

/** Visitors at the guard's site through VisitorManager (it has no screen), against the stand-in; and the services screen. */
@RunWith(RobolectricTestRunner::class)
class VisitorsTest : StandInTest() {
    private val visitors get() = VisitorManager.instance

    @Before
    fun logInTheGuard() = logIn("gabe.lindqvist@harbourguard.example", "Harbour-guard-1")

    @After
    fun close() = closeLaunched()

    /**
     * Gives the value of a Success and null for an Error, so refused calls can be checked with
     * assertNull.
     */
    private fun <T> Result<T>.value(): T? = (this as? Result.Success)?.value

    /**
     * Copies the stored visits to a list under the store's lock.
     */
    private fun storedVisits() = synchronized(backend.store) { backend.store.all("visits").toList() }

    @Test
    fun aVisitorSignsInWithAPassAndOutAtTheGuardsSite() {
        visitors.refreshAll()
        // The site must be loaded before getSiteData, getVisitorPolicies and getSiteId are read
        // below.
        idleUntil(30) { visitors.site != null }
        assertEquals("Riverside Mall", visitors.getSiteData().name)
        assertEquals(true, visitors.getVisitorPolicies().managesVisitors)
        assertEquals("Contractor pass", visitors.getPass("P-100").blockingFirst().value()?.passName)

        val visit = Visit(siteId = visitors.getSiteId(), passId = "P-100", notes = "Boiler service",
            visitor = Visitor(firstName = "Vera", lastName = "Stone", company = "Acme Heating"))
        val signedIn = visitors.visitorSignIn(visit).blockingFirst().value()!!
        // The backend records the logged-in guard as the signer, found at the path signerIn.id.
        assertEquals("u-guard", storedVisits().single().str("signerIn.id"))
        visitors.refreshVisits()
        visitors.refreshPreviousVisitors()
        // Both lists load in the background; waiting for both means no assertion runs against a
        // half-loaded state.
        idleUntil(30) { visitors.visits.isNotEmpty() && visitors.visitors.isNotEmpty() }
        assertEquals(listOf("Vera Stone"), visitors.visits.map { it.visitor?.getDisplayName() })
        // No egress time yet, so the visit is still open.
        assertNull(visitors.visits.single().egressTime)
        assertEquals(listOf("Acme Heating"), visitors.visitors.map { it.company })

        visitors.visitorSignOut(signedIn.id!!, signedIn).blockingFirst().value()!!
        assertNotNull(storedVisits().single().str("egressTime"))
        // A visit already ended can't be signed out again.
        assertNull(visitors.visitorSignOut(signedIn.id!!, signedIn).blockingFirst().value())
    }

    @Test
    fun aPassForAnotherSiteIsRefusedAndNothingIsStored() {
        val before = storedVisits().size
        // site-2 is not the guard's site, so the pass is refused even though it exists.
        val refused = visitors.visitorSignIn(Visit(siteId = "site-2", passId = "P-100", visitor = Visitor(firstName = "Ian"))).blockingFirst()
        assertNull(refused.value())
        assertEquals(before, storedVisits().size)
        // An unknown pass id gives no value.
        assertNull(visitors.getPass("P-999").blockingFirst().value())
    }

    @Test
    fun theProfilesServicesButtonListsTheUsersServices() {
        val profile = launch(ProfileActivity::class.java)
        profile.findViewById<android.view.View>(R.id.servicesButton).performClick()
        val services = launch(ServicesActivity::class.java, shadowOf(profile).nextStartedActivity)
        // Waits until the list shows both rows before reading the activity's services.
        idleUntil(30) { services.findViewById<ListView>(R.id.listView).adapter.count == 2 }
        assertEquals(listOf("PATROL_SINGLE_SITE", "SECURITY"), services.services.map { it.name })
    }
}
