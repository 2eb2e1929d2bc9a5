package com.pelvovik.srm.operator.android

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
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
 * Robolectric does not; this does it, then runs the application's own onCreate.
 */
@Implements(BaseApplication::class)
class ShadowBaseApplication : ShadowApplication() {
    @RealObject
    private lateinit var application: BaseApplication

    @Implementation
    protected fun onCreate() {
        // Each test's application starts with no map calls kept from earlier tests (they hold their screens).
        ShadowMapView.calls.clear()
        // Nor with the file paths FileProvider keeps in a static from an earlier test's data directory, which each test has anew.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
            .providers.orEmpty()
            .forEach { (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(application, it) }
        reflector(Original::class.java, application).onCreate()
    }

    @ForType(BaseApplication::class)
    private interface Original {
        @Direct
        fun onCreate()
    }
}
