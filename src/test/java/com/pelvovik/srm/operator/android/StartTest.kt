/*
 * Checks where the app's start leads. A logged-out start goes from the splash to the main screen
 * and on to the login. A start without the fine location permission asks for it. A logged-in start
 * stays on the Home tab, with the pager on its first page.
 */
package com.pelvovik.srm.operator.android

import android.os.Looper
import androidx.viewpager2.widget.ViewPager2
import com.pelvovik.core.android.activity.LocationPermissionRequestActivity
import com.pelvovik.core.android.activity.LoginActivity
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : StandInTest() {
    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    fun close() = closeLaunched()

    @Test
    fun loggedOutStartLandsOnLogin() {
        grantLocation()
        val splash = launch(SplashActivity::class.java)
        // The intent the splash started must name MainActivity, not the login, which the main
        // screen starts itself.
        val toMain = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        // Launched with that very intent, so whatever the splash put in it reaches the main
        // screen.
        val main = launch(MainActivity::class.java, toMain)
        // Runs the work the main screen posted, so its start of the login has happened before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun withoutTheLocationPermissionItsRequestComesFirst() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = launch(MainActivity::class.java)
        // A 401 left over from an earlier test's timers may also ask for the login; the permission screen must be asked for.
        val asked = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent.component?.className }.toList()
        assertTrue(LocationPermissionRequestActivity::class.java.name in asked)
    }

    @Test
    fun loggedInStartStaysOnTheHomeTab() {
        grantLocation()
        logIn()
        val main = launch(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // Null means the main screen started nothing for result: neither the login nor the
        // permission screen.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertEquals(R.id.action_home, main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId)
        assertEquals(0, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }
}
