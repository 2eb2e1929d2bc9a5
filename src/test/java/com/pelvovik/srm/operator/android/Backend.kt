package com.pelvovik.srm.operator.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.viewmodel.LoginViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn

/** The stand-in backend for a test class, with the app's base URL setting pointed at it. */
fun startBackend(seed: String = "stubs/server/seed.json"): BackendStandIn = BackendStandIn().also {
    System.setProperty("pelvovik.api.baseUrl", it.start(0, seed))
}

/** Runs the main looper until the condition holds, while the app's calls finish on their threads. */
fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Logs in through the app's own login view model, as the login screen does. */
fun logIn(email: String = "sam.carter@harbourguard.example", password: String = "Harbour-scm-1") {
    // Waits for this login's own token: a session kept from an earlier test would count as logged in at once.
    val before = PersistenceServices.getInstance().getAccessToken()
    LoginViewModel().apply { username = email; this.password = password }.tryLoginWithEmailPwd()
    var answered = false
    idleUntil(30) { answered = answered || PersistenceServices.getInstance().getAccessToken().let { it != null && it != before }; answered }
}

/** A device with the location permission granted, its location providers on and a fix in Harbour City. */
fun grantLocation() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).apply {
        setLocationEnabled(true)
        setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5033; longitude = -0.113; accuracy = 5f; time = System.currentTimeMillis() })
    }
}

private val launched = mutableListOf<ActivityController<*>>()

/** Starts the screen as Android does; closeLaunched() ends every screen a test started. */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).also { launched += it }.setup().get()

fun closeLaunched() {
    launched.reversed().forEach { it.pause().stop().destroy() }
    launched.clear()
}

/** The controller of a screen that launch() started, to pause and resume it as another screen covers it. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> controllerOf(activity: T): ActivityController<T> = launched.first { it.get() === activity } as ActivityController<T>
