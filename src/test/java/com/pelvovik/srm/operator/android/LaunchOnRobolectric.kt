/*
 * Starts the app by hand the way a launch would: first the splash, then the main screen, then the
 * one screen the main screen starts for a result, if any. Robolectric follows no intent on its
 * own, so each hop takes the intent from the previous activity's shadow and launches it. The
 * backend is started in class setup so that its URL is already in a system property when the app
 * is created.
 */
package com.pelvovik.srm.operator.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.pelvovik.srm.operator.android.activity.MainActivity
import com.pelvovik.srm.operator.android.activity.SplashActivity
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.BackendStandIn
import java.io.File

/**
 * Starts the program as the launcher does, under Robolectric, against the stand-in backend on
 * -Dlaunch.port (8080) with -Dlaunch.seed, logged in with -Dlaunch.login: the host's part only. It prints the texts of the
 * screen it lands on and saves a screenshot to target/screen.png. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchOnRobolectric {
    companion object {
        private val backend = BackendStandIn()

        /** The backend runs, and the app's setting points at it, before Android creates the app. */
        @BeforeClass @JvmStatic
        fun start() {
            // The base URL that start returns becomes the app's setting. The port defaults to 8080
            // and the seed to the file under stubs when their properties are unset.
            System.setProperty("pelvovik.api.baseUrl",
                backend.start(Integer.getInteger("launch.port", 8080), System.getProperty("launch.seed", "stubs/server/seed.json")))
        }
    }

    @Test
    fun launch() {
        grantLocation()
        // -Dlaunch.login: the seed's manager logs in through the app's own login before the start.
        if (System.getProperty("launch.login") != null) logIn()

        // The splash hands on to the main screen, which may ask for the location permission or the login.
        val splash = launch(SplashActivity::class.java)
        val toMain = shadowOf(splash).nextStartedActivity
        // Robolectric lists every start among those for a result too: the splash's own is not the main screen's.
        shadowOf(splash).nextStartedActivityForResult
        // screen is a var because it is replaced when the main screen starts another screen for a
        // result.
        var screen: Activity = launch(MainActivity::class.java, toMain)
        // The condition is already true, so this waits on nothing in particular; it only lets
        // whatever queued work idleUntil runs take place before the shadow is read.
        idleUntil { true }
        // Only one start for a result is followed. A null intent leaves the main screen as the one
        // reported, and an intent without a component would throw at the !!.
        shadowOf(screen).nextStartedActivityForResult?.intent?.let {
            @Suppress("UNCHECKED_CAST")
            screen = launch(Class.forName(it.component!!.className) as Class<Activity>, it)
        }
        idleUntil { true }

        val root = screen.window.decorView
        println("Screen: ${screen.javaClass.name}")
        texts(root).forEach { println("  $it") }
        // A view not yet laid out has a width or height of 0, which createBitmap rejects, so both
        // are raised to at least 1. In that case the PNG is a 1-pixel image.
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // PNG is lossless, so quality 100 has no effect. The target directory must already exist,
        // or outputStream throws.
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        backend.stop()
    }

    /**
     * Walks the tree depth first in child order. A hidden group hides its whole subtree, and blank
     * texts are dropped. Buttons and edit fields are TextViews too, so their texts are listed as
     * well.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> view.children.flatMap { texts(it) }.toList()
        else -> emptyList()
    }
}
