package com.pelvovik.srm.operator.android

import android.os.Looper
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.viewmodel.LoginViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import server.BackendStandIn

/** The stand-in backend for a test class, with the app's base URL setting pointed at it. */
fun startBackend(): BackendStandIn = BackendStandIn().also {
    System.setProperty("pelvovik.api.baseUrl", it.start(0, "stubs/server/seed.json"))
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
    LoginViewModel().apply { username = email; this.password = password }.tryLoginWithEmailPwd()
    idleUntil { PersistenceServices.getInstance().isLoggedIn }
}
