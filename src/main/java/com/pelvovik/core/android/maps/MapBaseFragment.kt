/*
 * Hosts a Google MapView in a fragment, passes the fragment lifecycle on to it and, once the map
 * is ready, builds a MapArtist that draws zones, sites and the user's own marker. The GoogleMap
 * and MapArtist are assigned only inside initialise, which getMapAsync calls later, so most
 * methods check artistsCreated() before using them. After initialisation, location updates from
 * LocationManager go to onLocationChanged, which by default calls updateMyMarker to place the
 * logged-in user, or a placeholder user, at that point. Subclasses can override onArtistsCreated,
 * onUpdatedRegion and onUpdatedSites, or set the onArtistsCreated and onLocationChanged lambdas.
 */
package com.pelvovik.core.android.maps

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.MapStyleOptions
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.fragment.SRBaseFragment
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Fragment with a map
 *
 */
open class MapBaseFragment : SRBaseFragment() {
  lateinit var mapArtist: MapArtist
    private set

  lateinit var dialogArtist: DialogArtist
    private set

  /**
   * True only after initialise has assigned mapArtist, and map is assigned just before it, so a
   * true result also means map can be used.
   */
  fun artistsCreated() = ::mapArtist.isInitialized


  lateinit var map: GoogleMap
    private set

  lateinit var mapView: MapView
    private set

  private lateinit var centreButton: View
  private lateinit var centreButtonShadow: View

  /**
   * Optional view whose on-screen bounds setMapPadding uses; when it is absent, setMapPadding does
   * nothing.
   */
  private var seeView: View? = null


  var onArtistsCreated: (MapBaseFragment) -> Unit = { }
  /**
   * Replacing this lambda stops the own marker from being drawn unless the new handler calls
   * updateMyMarker itself.
   */
  var onLocationChanged: (Point) -> Unit = { updateMyMarker(it) }

  /**
   * Placeholder drawn at the device's location when no user is logged in; onResume removes it once
   * someone is logged in.
   */
  private val stranger = User(User.General(firstName = "-", roles = listOf(Role.CUSTOMER)))

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_map_base, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    UserManager.getInstance().refreshUsers()

    // Both views must be in the inflated layout, otherwise view creation fails with an exception.
    mapView = view.findViewById<MapView>(R.id.mapView) ?:
        throw Exception("Inflated view does not contain a MapView.")
    dialogArtist = DialogArtist(this, view.findViewById<FrameLayout>(R.id.dialogContainer) ?:
        throw Exception("Inflated view does not have a dialog container."))
    seeView = view.findViewById<View>(R.id.seeView)


    centreButton = view.findViewById(R.id.centerButton)
    centreButton.setOnClickListener {
      if (artistsCreated()) {
        mapArtist.recenter()
      }
    }
    centreButtonShadow = view.findViewById(R.id.centerButtonShadow)

    // Long press on the centre button toggles satellite view in debug mode.
    DebugActivity.whenEnabled {
      centreButton.setOnLongClickListener {
        if (map.getMapType() != GoogleMap.MAP_TYPE_SATELLITE)
          map.setMapType(GoogleMap.MAP_TYPE_SATELLITE)
        else
          map.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        true
      }
    }

    // MapView needs onCreate before getMapAsync and before the lifecycle calls in onStart,
    // onResume and the later callbacks.
    mapView.onCreate(savedInstanceState)

    mapView.getMapAsync {
      initialise(it)
    }
  }

  /**
   * Called from initialise so zones and sites are drawn as soon as the map is ready; the lambda
   * property with the same name is invoked right after it.
   */
  open fun onArtistsCreated() {
    onUpdatedRegion()
    onUpdatedSites()
  }

  override fun onStart() {
    super.onStart()
    this.mapView.onStart()
  }

  override fun onResume() {
    super.onResume()

    UserManager.getInstance().refreshUsers()
    mapView.onResume()
    // On the first resume the map may not be ready yet; in that case initialise does the drawing
    // when it runs.
    if (artistsCreated()) {
      mapArtist.startAnimating()
      if (PersistenceServices.getInstance().isLoggedIn) {
        mapArtist.remove(stranger)
      }
      onUpdatedRegion()
      onUpdatedSites()
    }
  }


  override fun onPause() {
    super.onPause()
    this.mapView.onPause()
    if (artistsCreated()) {
      mapArtist.stopAnimating()
    }
  }


  override fun onStop() {
    this.mapView.onStop()
    super.onStop()
  }


  override fun onDestroyView() {
    this.mapView.onDestroy()
    super.onDestroyView()
  }


  override fun onDestroy() {
    super.onDestroy()
  }



  private fun startLocationUpdates() {
    // Started only at the end of initialise, so updates never arrive before mapArtist exists; the
    // subscription ends when the fragment is destroyed.
    LocationManager.getInstance().locationUpdated
        .subscribeUI { updateLocation() }.untilDestroy()
  }

  private fun updateLocation() {
    val myPoint = LocationManager.getInstance().myPoint ?: return
    onLocationChanged(myPoint)
  }


  fun updateMyMarker() {
    val myPoint = LocationManager.getInstance().myPoint ?: return
    updateMyMarker(myPoint)
  }

  private fun updateMyMarker(point: Point) {
    val me = (PersistenceServices.getInstance().user ?: stranger)
        .withLocation(Location(point = point))

    if (artistsCreated()) {
      mapArtist.add(me)

      mapArtist.recenterIfNeeded()
    }
  }


  open fun onUpdatedRegion() {
    if (artistsCreated()) {
      // Existing zone items are cleared first so that repeated updates don't duplicate them; when
      // displayZones is off, the zones are only removed.
      mapArtist.removeItemsForIdsMatching("zone")
      if (BaseApplication.instance.appFlags.displayZones) {
        val region = RegionManager.getInstance().region
        mapArtist.add(region?.zones)
      }
    }
  }

  open fun onUpdatedSites() {
    if (artistsCreated()) {
      mapArtist.removeItemsForIdsMatching("site")
      mapArtist.add(RegionManager.getInstance().sites, true)
    }
  }

  private fun initialise(googleMap: GoogleMap) {
    map = googleMap

    map.uiSettings.isCompassEnabled = false
    map.uiSettings.isMyLocationButtonEnabled = false

    // A debug value of "1", with surrounding whitespace allowed, starts the map in satellite mode;
    // a missing value becomes "null" and does not match.
    val satFlag = DebugActivity.peek("map.satellite")
    if (satFlag?.trim().toString() == "1")
      map.setMapType(GoogleMap.MAP_TYPE_SATELLITE)

    if (activity == null)
      throw Exception("Map fragment has no parent context")

    // mapArtist must be assigned before onArtistsCreated runs, because the methods it calls check
    // artistsCreated().
    mapArtist = MapArtist(this, googleMap)
    mapArtist.onClick = { itemClicked(it) }
    mapArtist.startAnimating()

    goToDarkMode(false)

    onArtistsCreated()
    onArtistsCreated(this)

    startLocationUpdates()
  }

  fun resetMapPadding() {
    map.setPadding(0, 0, 0, 0)
  }

  fun setMapPadding() {
    // Pads the map so its centre lines up with seeView; e.g. seeView at (100,200) with size
    // 300x400 on a 1080x1920 map at (0,0) gives padding 100, 201, 680, 1319.
    val seeView = seeView ?: return
    val seeLoc = IntArray(2)
    seeView.getLocationInWindow(seeLoc)

    val mLoc = IntArray(2)
    mapView.getLocationInWindow(mLoc)

    val seeX1 = seeLoc[0]
    val seeY1 = seeLoc[1] + 1
    val seeX2 = seeX1 + seeView.width
    val seeY2 = seeY1 + seeView.height

    val mX1 = mLoc[0]
    val mY1 = mLoc[1]
    val mX2 = mX1 + mapView.width
    val mY2 = mY1 + mapView.height

    Log.e("Map", "$seeX1 $seeY1 $seeX2 $seeY2")
    Log.e("Map", "$mX1 $mY1 $mX2 $mY2")

    map.setPadding(seeX1 - mX1, seeY1 - mY1,
        mX2 - seeX2, mY2 - seeY2)
  }


  fun showCentreButton(how: Boolean) {
    centreButton.visibleOrGone(how)
    centreButtonShadow.visibleOrGone(how)
  }


  /**
   * Loads the dark or light raw style resource; does nothing while the fragment has no activity.
   */
  fun goToDarkMode(how: Boolean) {
    if (how) {
      activity?.let {
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(it, R.raw.gmsmapstyle_dark))
      }
    } else {
      activity?.let {
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(it, R.raw.gmsmapstyle_light))
      }
    }
  }

  /**
   * Each tapped map item is passed to mapArtist.moveTo.
   */
  private fun itemClicked(any: Any) {
    mapArtist.moveTo(any)
  }
}
