/*
 * Replaces LocationServices.getFusedLocationProviderClient with a dynamic proxy client that reads
 * the GPS provider's last known fix at every call, whatever the method. A call given a
 * LocationCallback gets that fix once, posted to the main looper. getLastLocation returns the fix
 * as a completed task, and every other method returns a completed task holding null.
 */
package com.pelvovik.srm.operator.android

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * A stand-in for the device's fused location service, which runs in Google Play services and is
 * missing under Robolectric: it answers with the fix of Android's own GPS provider, which a test
 * sets with ShadowLocationManager.simulateLocation.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, args ->
                val fix = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER)
                // The callback is found by its type among the arguments, so its position in the
                // call does not matter.
                val callback = args?.firstOrNull { it is LocationCallback } as LocationCallback?
                if (callback != null && fix != null) Handler(Looper.getMainLooper()).post { callback.onLocationResult(LocationResult.create(listOf(fix))) }
                // The fix is read at call time, so a location simulated later reaches neither a
                // task already returned nor a callback already posted.
                if (method.name == "getLastLocation") Tasks.forResult(fix) else Tasks.forResult(null)
            } as FusedLocationProviderClient
    }
}
