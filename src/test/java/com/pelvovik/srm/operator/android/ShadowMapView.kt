/*
 * Every interface behind the map, its camera and image factories and each drawn item is a dynamic
 * proxy built by renderer. The proxy logs each call in the shared calls list and answers with a
 * fitting default. Items added with options keep those options, and items maps the options to the
 * item, so tap can find the item and the click listener the app set last. calls and items are
 * shared by every map view in the process, and this class does not reset them.
 */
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
 * call and draws nothing, and the app's map code runs as it would beside a real map. Each item
 * it is asked to add answers its position, centre and points with those it was drawn with, and a
 * test reads what was asked (`calls`) and taps a drawn item as a finger would (`tap`).
 */
@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    /**
     * Runs each time the app asks for a map. Both factories are pointed at fresh proxies first, so
     * the app's later BitmapDescriptorFactory and CameraUpdateFactory calls find a renderer.
     */
    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        // What MapsInitializer does with Play services: hand the image and camera factories their renderer.
        BitmapDescriptorFactory.zza(renderer(zzi::class.java))
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate::class.java))
        // onMapReady is posted, so it runs only when the test lets the main looper run. destroyed
        // is read at that moment, not at the request, so a view destroyed in between never calls
        // back.
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(GoogleMap(renderer(IGoogleMapDelegate::class.java))) }
    }

    /** As a real map view, a destroyed one (e.g. of a recreated screen) calls back no more. */
    private var destroyed = false

    /**
     * Only the flag is set; the real onDestroy does not run.
     */
    @Implementation
    fun onDestroy() { destroyed = true }

    companion object {
        /** Every call the map and its items were given, by name with its arguments, oldest first. */
        val calls: MutableList<Pair<String, List<Any?>>> = java.util.Collections.synchronizedList(mutableListOf())

        /** The options of the items the app added to the map (markers, polygons, circles, lines). */
        fun drawn(): List<Any> = calls.toList().filter { it.first.startsWith("add") }
            .mapNotNull { call -> call.second.firstOrNull()?.takeIf { it.javaClass.simpleName.endsWith("Options") } }

        /**
         * Maps each options object passed to an add call to the item proxy returned for it;
         * renderer fills it.
         */
        private val items = java.util.Collections.synchronizedMap(mutableMapOf<Any, Any>())

        /** Taps the item drawn with these options: the map hands it to the click listener set for its kind. */
        fun tap(options: Any) {
            // getValue throws NoSuchElementException when these options were never added.
            val item = items.getValue(options)
            // The setter's name is built from the options class: MarkerOptions gives
            // setOnMarkerClickListener, and PolygonOptions gives setOnPolygonClickListener. The
            // listener is the single argument of the latest such call. If there is no such call,
            // last throws, and a null listener fails the !! check.
            val listener = calls.last { it.first == "setOn" + options.javaClass.simpleName.removeSuffix("Options") + "ClickListener" }.second.single()!!
            // Invokes the first public method of the listener that takes one parameter the item is
            // an instance of. Access checks are lifted, so a method of a class not visible here
            // can still be invoked.
            listener.javaClass.methods.first { it.parameterTypes.singleOrNull()?.isInstance(item) == true }
                .apply { isAccessible = true }.invoke(listener, item)
        }

        /**
         * Builds a proxy for the interface type. drawnWith holds the options an added item was
         * made from, and stays null for the map and the factories.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T> renderer(type: Class<T>, drawnWith: Any? = null): T = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
            calls += method.name to args.orEmpty().toList()
            // Each call is logged before it is answered, so equals and hashCode calls appear in
            // calls too.
            when {
                // equals and hashCode go by identity: two proxies are equal only when they are the
                // same object.
                method.name == "equals" -> proxy === args?.get(0)
                method.name == "hashCode" -> System.identityHashCode(proxy)
                // An item compares itself with another by identity.
                method.returnType == java.lang.Boolean.TYPE && args?.singleOrNull()?.let { type.isInstance(it) } == true -> proxy === args[0]
                // For an item, a no-argument getter returning LatLng or List is answered by the
                // options method getPosition, getCenter or getPoints with the same return type.
                // For example, a circle's centre comes from CircleOptions.getCenter and a line's
                // points from getPoints. If the options have no such method, the answer is null.
                drawnWith != null && args == null && (method.returnType == LatLng::class.java || method.returnType == List::class.java) ->
                    drawnWith.javaClass.methods.firstOrNull { it.name in listOf("getPosition", "getCenter", "getPoints") && it.returnType == method.returnType }?.invoke(drawnWith)
                // An add call with one options argument returns a new item proxy of the method's
                // return type, made with those options and recorded for tap.
                method.name.startsWith("add") && args?.singleOrNull()?.javaClass?.simpleName?.endsWith("Options") == true ->
                    renderer(method.returnType, args[0]).also { items[args[0]!!] = it }
                else -> answer(method.returnType)
            }
        } as T

        /**
         * Primitive return types get zero or false, because a proxy that returns null for one
         * throws a NullPointerException.
         */
        private fun answer(type: Class<*>): Any? = when {
            type == java.lang.Boolean.TYPE -> false
            type == Integer.TYPE -> 0
            type == java.lang.Float.TYPE -> 0f
            type == java.lang.Double.TYPE -> 0.0
            type == java.lang.Long.TYPE -> 0L
            type == String::class.java -> ""
            // A camera at 0, 0 with zoom, tilt and bearing all 0.
            type == CameraPosition::class.java -> CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
            // What is drawn nowhere stands at 0, 0: a marker's or circle's place, a line's or shape's one point.
            type == LatLng::class.java -> LatLng(0.0, 0.0)
            // A List return is answered with a single point at 0, 0.
            type == java.util.List::class.java -> listOf(LatLng(0.0, 0.0))
            // Any other interface gets a fresh proxy, so calls made on the returned object are
            // logged too. Everything else, void included, gets null.
            type.isInterface -> renderer(type)
            else -> null
        }
    }
}
