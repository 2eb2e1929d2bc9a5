/*
 * Robolectric shadow for BaseApplication.onCreate: it clears static state that earlier tests left
 * behind, installs the package's declared content providers, then calls the application's real
 * onCreate, so the providers are ready when app code runs.
 */
package com.pelvovik.srm.operator.android

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelvovik.core.android.BaseApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's part that Robolectric leaves out: Android installs the manifest's content providers
 * (Firebase's and lifecycle-process's initializers among them) before Application.onCreate, and
 * Robolectric does not; this does it, then runs the application's own onCreate. Each app also gets a new
 * process lifecycle, as a new process has.
 */
@Implements(BaseApplication::class)
class ShadowBaseApplication : ShadowApplication() {
    /**
     * Robolectric injects the BaseApplication instance this shadow is attached to.
     */
    @RealObject
    private lateinit var application: BaseApplication

    @Implementation
    protected fun onCreate() {
        // Each test's application starts with no map calls kept from earlier tests (they hold their screens).
        ShadowMapView.calls.clear()
        // Nor with the file paths FileProvider keeps in a static from an earlier test's data directory, which each test has anew.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Each app starts in a new process, whose lifecycle has seen no screen yet; Robolectric keeps lifecycle-process's
        // one ProcessLifecycleOwner from test to test, with the screens it counted and the observers of earlier tests' apps.
        val process = ProcessLifecycleOwner.get()
        // Fields are matched by name and any others are left alone: zero counters with pause and
        // stop both sent is the state of a process with no started screen, and a new
        // LifecycleRegistry drops earlier observers.
        ProcessLifecycleOwner::class.java.declaredFields.forEach { field ->
            field.isAccessible = true
            when (field.name) {
                "mStartedCounter", "mResumedCounter" -> field.setInt(process, 0)
                "mPauseSent", "mStopSent" -> field.setBoolean(process, true)
                "mRegistry" -> field.set(process, LifecycleRegistry(process))
            }
        }
        // orEmpty covers a package that declares no providers; each provider is built by its
        // no-argument constructor, and ContentProvider.attachInfo runs its onCreate.
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
            .providers.orEmpty()
            .forEach { (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(application, it) }
        // @Direct calls BaseApplication's own onCreate rather than this shadow's, which would
        // otherwise call itself.
        reflector(Original::class.java, application).onCreate()
    }

    @ForType(BaseApplication::class)
    private interface Original {
        @Direct
        fun onCreate()
    }
}
