package com.pelvovik.srm.operator.android

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.lang.reflect.Proxy

/**
 * A stand-in for the map renderer: Google Maps draws through Google Play services, which
 * Robolectric's device lacks, so the map view hands over a GoogleMap whose renderer takes every
 * call and draws nothing, and the app's map code runs as it would beside a real map.
 */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        // What MapsInitializer does with Play services: hand the image and camera factories their renderer.
        BitmapDescriptorFactory.zza(renderer(zzi::class.java))
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate::class.java))
        Handler(Looper.getMainLooper()).post { callback.onMapReady(GoogleMap(renderer(IGoogleMapDelegate::class.java))) }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun <T> renderer(type: Class<T>): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> answer(method.returnType)
            }
        } as T

        private fun answer(type: Class<*>): Any? = when {
            type == java.lang.Boolean.TYPE -> false
            type == Integer.TYPE -> 0
            type == java.lang.Float.TYPE -> 0f
            type == java.lang.Double.TYPE -> 0.0
            type == java.lang.Long.TYPE -> 0L
            type == String::class.java -> ""
            type == CameraPosition::class.java -> CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
            // What is drawn nowhere stands at 0, 0: a marker's or circle's place, a line's or shape's one point.
            type == LatLng::class.java -> LatLng(0.0, 0.0)
            type == java.util.List::class.java -> listOf(LatLng(0.0, 0.0))
            type.isInterface -> renderer(type)
            else -> null
        }
    }
}
