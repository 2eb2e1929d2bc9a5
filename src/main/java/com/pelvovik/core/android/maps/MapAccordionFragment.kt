/*
 * Stacks a Google map, hosted by a child MapBaseFragment, and any number of image-based surface
 * maps vertically in one layout, each under a collapsible header. When the child reports its
 * artists ready, this fragment copies map and mapArtist and registers the map artist under
 * googleMapId. setMaps splits the chosen surfaces into the geographical one (no id) and image
 * surfaces, then rebuilds the MapImageViews and ImageMapArtists. Marker, site and region updates
 * fan out over visibleSurfaceIdToArtists: MapArtist entries delegate to the child fragment, while
 * ImageMapArtist entries get items added directly. View-touching calls need onViewCreated to have
 * run first.
 */
package com.pelvovik.core.android.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.dialogs.DialogArtist
import com.pelvovik.core.android.fragment.SRBaseFragment
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.LocationManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.MapImageView

/**
 * This class defines a wrapper around [MapBaseFragment] that enables
 * multiple system maps to be made visible, and sequences the stream of
 * calls to the wrapped fragment to successive function calls on the wrapped
 * fragment so as to distribute all calls to the correct view.
 */
open class MapAccordionFragment : SRBaseFragment() {
    /**
     * Looked up in onViewCreated; every map-side call, such as dark mode, sites, region and
     * marker, is forwarded to it.
     */
    private lateinit var mapBaseFragment: MapBaseFragment
    /**
     * Copied from the child in onGoogleMapArtistsReady; reading it before then throws, so callers
     * check artistsCreated().
     */
    lateinit var map: GoogleMap
        private set
    lateinit var mapArtist: MapArtist
        private set
    /**
     * Replaced by a fresh map on each inflateImageMap call and uninitialised until the first one,
     * which imageMapArtistsMappingCreated() reports.
     */
    lateinit var mapSurfacesBackToImageMapArtists: MutableMap<Surface, ImageMapArtist>
    /**
     * Keys are surface ids, or googleMapId for the id-less geographical surface; inflateImageMap
     * drops every entry except the googleMapId one.
     */
    var visibleSurfaceIdToArtists: MutableMap<String, Artist> = mutableMapOf()
    /**
     * Kept so that removeView can detach these headers from mapMainLayout before new ones are
     * added.
     */
    private var imageMapHeaders: List<View> = listOf()
    private var mapImageViews: List<MapImageView> = listOf()
    lateinit var dialogArtist: DialogArtist
        private set

    private lateinit var centreButton: View
    private lateinit var centreButtonShadow: View

    var onSurfaceSelected: (List<Surface>) -> Unit = {}
    var onArtistsCreated: (MapAccordionFragment) -> Unit = {}
    var onLocationChanged: (Point) -> Unit = {}
    /**
     * Placeholder user shown on image maps when nobody is logged in; onResume removes it from each
     * image artist once a login exists.
     */
    private val stranger = User(
        User.General(
            email = null,
            firstName = "-",
            lastName = null,
            photoUrl = null,
            regionId = null,
            roles = listOf(Role.CUSTOMER)
        )
    )

    // this is a dummy surface
    private val googleMap = Surface(
        name = "Geographical Map",
        description = "Add directly to live map."
    )
    /**
     * Last selection passed to setMaps, handed back to the picker as its preselection.
     */
    private var chosenSurface: List<Surface> = listOf()


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_map_accordion, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tells LocationManager a map is on screen; onPause clears the flag and onResume sets it
        // again.
        LocationManager.getInstance().mapDisplayed = true

        mapBaseFragment = childFragmentManager.findFragmentById(
            R.id.mapFragment
        ) as MapBaseFragment

        // Wired before the child can call back, so the ready signal and location updates reach
        // this fragment.
        mapBaseFragment.onArtistsCreated = { onGoogleMapArtistsReady(it) }
        mapBaseFragment.onLocationChanged = { onLocationChanged(it) }
        // The child's own centre button is hidden because this layout supplies centreButton
        // instead.
        mapBaseFragment.showCentreButton(false)

        centreButton =
            view.findViewById<ImageButton>(R.id.centreButtonAccordion)
        centreButtonShadow =
            view.findViewById<ImageButton>(R.id.centreButtonShadowAccordion)
        // Clicks made before the map artist exists are ignored rather than hitting an
        // uninitialised lateinit.
        centreButton.setOnClickListener { if (artistsCreated()) mapArtist.recenter() }
        // Debug-only long press flips the child's map between satellite and normal, consuming the
        // event.
        DebugActivity.whenEnabled {
            centreButton.setOnLongClickListener {
                mapBaseFragment.map.apply {
                    if (mapType != GoogleMap.MAP_TYPE_SATELLITE)
                        mapType = GoogleMap.MAP_TYPE_SATELLITE
                    else
                        mapType = GoogleMap.MAP_TYPE_NORMAL
                }
                true
            }
        }


        // Toggles the Google map container and then sets the icon from the new state: collapse
        // when shown, expand when hidden.
        requireView().findViewById<ImageView>(R.id.googleMapDetailToggleIcon).setOnClickListener {
            requireView().findViewById<View>(R.id.googleMapContainer).visibleOrGone(requireView().findViewById<FrameLayout>(R.id.googleMapContainer).visibility != View.VISIBLE)
            requireView().findViewById<ImageView>(R.id.googleMapDetailToggleIcon).setImageResource(
                if (requireView().findViewById<FrameLayout>(R.id.googleMapContainer).visibility == View.VISIBLE) R.drawable.icon_collapse else R.drawable.icon_expand
            )
        }

        // DialogArtist needs this container, so a layout without it fails here instead of later.
        if (requireView().findViewById<FrameLayout?>(R.id.dialogContainerAccordion) == null)
            throw Exception("Inflated view does not have a dialog container.")

        dialogArtist = DialogArtist(
            this,
            requireView().findViewById<FrameLayout>(R.id.dialogContainerAccordion)
        )
    }

    override fun onResume() {
        LocationManager.getInstance().mapDisplayed = true
        super.onResume()
        // Image artists exist only after inflateImageMap has run at least once; before that,
        // resume does nothing more.
        if (imageMapArtistsMappingCreated()) {
            mapSurfacesBackToImageMapArtists.values.forEach { imageMap ->
                imageMap.startAnimating()
                if (PersistenceServices.getInstance().isLoggedIn) {
                    imageMap.remove(stranger)
                }
            }
            // Re-pushes zones and sites to every visible artist, since they may have changed while
            // the fragment was paused.
            onUpdatedRegion()
            onUpdatedSites()
        }
    }

    override fun onPause() {
        super.onPause()
        LocationManager.getInstance().mapDisplayed = false

        if (imageMapArtistsMappingCreated()) {
            mapSurfacesBackToImageMapArtists.values.forEach { imageMap ->
                imageMap.stopAnimating()
            }
        }
    }

    /**
     * Once the Google Map is created the [MapBaseFragment] calls
     * back to this [MapAccordionFragment] to indicate that it is ready,
     * and the artists created too.
     *
     * So we wait until all of this happens, and then we let our callers know by
     * our callbacks.
     */
    private fun onGoogleMapArtistsReady(mbf: MapBaseFragment) {
        // When locations are not permitted, map and mapArtist stay unset, so artistsCreated()
        // stays false and neither callback fires.
        if (!BaseApplication.instance.appFlags.permitsLocations) return
        map = mbf.map
        mapArtist = mbf.mapArtist
        // The Google artist is registered first, so listeners notified next already see it in
        // visibleSurfaceIdToArtists.
        onArtistsCreated()
        onArtistsCreated(this)
    }

    fun artistsCreated(): Boolean = this::mapArtist.isInitialized

    open fun onArtistsCreated() {
        // Registers the child's artist under googleMapId, replacing any earlier entry.
        handleSurfaceIdToArtistsMapping(getSurfaceIdentifier(googleMapSurface), mapArtist)
        mapBaseFragment.onArtistsCreated()
    }

    fun imageMapArtistsMappingCreated(): Boolean =
        this::mapSurfacesBackToImageMapArtists.isInitialized

    /**
     * The child's marker is refreshed once up front and again for each MapArtist entry; image maps
     * get the user placed directly.
     */
    fun updateMyMarker() {
        if (artistsCreated())
            mapBaseFragment.updateMyMarker()
        for (value in visibleSurfaceIdToArtists.values) {
            if (value is MapArtist) {
                if (artistsCreated())
                    mapBaseFragment.updateMyMarker()
            } else if (value is ImageMapArtist) {
                updateMyMarker(value)
            }
        }
    }

    private fun updateMyMarker(imageMapArtist: ImageMapArtist) {
        // Without a current fix, nothing is drawn on the image map.
        val myPoint = LocationManager.getInstance().myPoint ?: return
        // An anonymous session falls back to the stranger placeholder, so a marker is still shown.
        val user = PersistenceServices.getInstance().user ?: stranger
        val myUser = user.withLocation(
            Location(point = myPoint)
        )
        imageMapArtist.add(myUser)
    }

    open fun onUpdatedSites() {
        if (artistsCreated())
            mapBaseFragment.onUpdatedSites()
        for (value in visibleSurfaceIdToArtists.values) {
            if (value is MapArtist) {
                if (artistsCreated())
                    mapBaseFragment.onUpdatedSites()
            } else if (value is ImageMapArtist) {
                onUpdatedSites(value)
            }
        }
    }

    private fun onUpdatedSites(imageMapArtist: ImageMapArtist) {
        // Old site items are cleared before the current region's sites are added, so repeated
        // updates do not pile up duplicates.
        imageMapArtist.removeItemsForIdsMatching("site")
        imageMapArtist.add(
            RegionManager.getInstance().sites,
            true
        )
    }

    open fun onUpdatedRegion() {
        if (artistsCreated())
            mapBaseFragment.onUpdatedRegion()
        for (value in visibleSurfaceIdToArtists.values) {
            if (value is MapArtist) {
                if (artistsCreated())
                    mapBaseFragment.onUpdatedRegion()
            } else if (value is ImageMapArtist) {
                onUpdatedRegion(value)
            }
        }
    }

    private fun onUpdatedRegion(imageMapArtist: ImageMapArtist) {
        // Zones are always cleared but re-added only when displayZones is set, so turning the flag
        // off empties them on the next update.
        imageMapArtist.removeItemsForIdsMatching("zone")
        if (BaseApplication.instance.appFlags.displayZones) {
            imageMapArtist.add(
                RegionManager.getInstance().region?.zones)
        }
    }

    fun goToDarkMode(how: Boolean) = mapBaseFragment.goToDarkMode(how)

    /**
     * Hook for subclasses, called at the end of every inflateImageMap once the image artists are
     * registered.
     */
    open fun onImageMapArtistsCreated() {}

    fun showGoogleMap(how: Boolean) {
        requireView().findViewById<FrameLayout>(R.id.googleMapContainer).visibleOrGone(how)

    }

    private fun showGoogleMapHeader(how: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.googleMapHeader).visibleOrGone(how)

    }

    private fun removeImageMapHeader(view: View) {
        requireView().findViewById<LinearLayout>(R.id.mapMainLayout).removeView(view)
    }

    private fun removeImageMap(view: MapImageView) {
        requireView().findViewById<LinearLayout>(R.id.mapMainLayout).removeView(view)
    }

    /**
     * Detaches every remembered header and image view from mapMainLayout before a rebuild.
     */
    private fun removeView() {
        imageMapHeaders.forEach {
            removeImageMapHeader(it)
        }
        mapImageViews.forEach {
            removeImageMap(it)
        }
    }

    fun inflateImageMap(imageMaps: List<Surface>) {
        // Old views and every image-map artist are dropped first, so only the new selection
        // remains; the Google entry survives.
        removeView()
        visibleSurfaceIdToArtists.entries.removeAll { entry ->
            entry.key != googleMapId
        }

        mapSurfacesBackToImageMapArtists = mutableMapOf()

        // The Google map's header is shown only when image maps sit below it and its container is
        // visible.
        if (imageMaps.isNotEmpty()) {
            if (requireView().findViewById<FrameLayout>(R.id.googleMapContainer).visibility == View.VISIBLE) {
                showGoogleMapHeader(true)
            } else {
                showGoogleMapHeader(false)
            }
        } else {
            showGoogleMapHeader(false)
        }

        imageMaps.forEach { surface ->
            val googleMapHeader = layoutInflater.inflate(R.layout.view_image_map_header, null)
            googleMapHeader.findViewById<TextView>(R.id.titleImageMap).text = surface.name
            requireView().findViewById<LinearLayout>(R.id.mapMainLayout).addView(googleMapHeader)
            imageMapHeaders += googleMapHeader
            // With one image map, its header follows the Google map's visibility; for example, a
            // hidden Google map plus one image map shows no headers, and the image fills the
            // layout. With two or more, every header is shown.
            if (imageMaps.size == 1) {
                googleMapHeader.visibleOrGone(
                    requireView().findViewById<FrameLayout>(R.id.googleMapContainer).visibility == View.VISIBLE
                )
            } else {
                googleMapHeader.visibleOrGone(true)
            }
            // Zero height with weight 1 makes all visible image maps share the leftover height of
            // mapMainLayout equally.
            val imageMapView =
                MapImageView(activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1.0F
                    )
                }
            requireView().findViewById<LinearLayout>(R.id.mapMainLayout).addView(imageMapView)
            mapImageViews += imageMapView
            surface.imageUrl?.let {
                imageMapView.setImage(it)
            }

            val googleMapDetailToggleIcon =
                googleMapHeader.findViewById<ImageView>(R.id.imageMapDetailToggleIcon)
            // Each header toggles only its own image view, swapping the icon to match the new
            // visibility.
            googleMapDetailToggleIcon.setOnClickListener {
                imageMapView.visibleOrGone(
                    imageMapView.visibility != View.VISIBLE
                )
                googleMapDetailToggleIcon.setImageResource(
                    if (imageMapView.visibility == View.VISIBLE) R.drawable.icon_collapse else R.drawable.icon_expand
                )
            }


            // Animation starts at once; onPause and onResume stop and restart it through
            // mapSurfacesBackToImageMapArtists.
            val imageMapArtist =
                ImageMapArtist(requireActivity(), imageMapView, surface)
                    .apply { startAnimating() }

            mapSurfacesBackToImageMapArtists[surface] = imageMapArtist
            // Two surfaces with the same id leave only the later artist in
            // visibleSurfaceIdToArtists.
            handleSurfaceIdToArtistsMapping(getSurfaceIdentifier(surface), imageMapArtist)
        }
        onImageMapArtistsCreated()

    }

    val googleMapSurface: Surface
        get() = googleMap

    fun launchSurfaceSelector(theChoices: List<Surface>) {
        // An empty choice list opens no picker.
        if (theChoices.isEmpty())
            return
        with(PickItemActivity.WithChoices(theChoices)) {
            title = getString(R.string.select_surface)
            chosen = chosenSurface
            adapter = { it.name ?: "Unnamed Map" }
            subTextAdapter = { it.description }
            imageAdapter = { it.imageUrl }
            // Any number of surfaces, up to all of them, may be picked at once.
            max = theChoices.size
            // Listeners hear the choice first, then the views are rebuilt for it.
            onSuccess = {
                onSurfaceSelected(chosen)
                setMaps(chosen)
            }
            startFrom(this@MapAccordionFragment)
        }
    }

    /**
     * Example: [googleMapSurface, A with id "a"] shows the Google container, resets its icon to
     * collapse and builds one image map for A.
     */
    fun setMaps(maps: List<Surface>) {
        this.chosenSurface = maps
        // surfaces without an id stand for the geographical map
        val geographicalMaps = maps.filter {
            it.id == null
        }
        // List minus removes the id-less surfaces, leaving only those with an id.
        val imageMaps = maps - geographicalMaps
        if (geographicalMaps.isNotEmpty()) {
            requireView().findViewById<ImageView>(R.id.googleMapDetailToggleIcon)
                .setImageResource(R.drawable.icon_collapse)
            showGoogleMap(true)
        } else {
            showGoogleMap(false)
        }
        inflateImageMap(imageMaps)
    }

    fun showSurfaceSelectorButton(show: Boolean) {
        requireView().findViewById<ImageButton>(R.id.surfaceSelectorButton).visibleOrGone(show)
        requireView().findViewById<View>(R.id.surfaceSelectorButtonShadow).visibleOrGone(show)
    }

    fun showTaskLocationAtUserLocationButton(show: Boolean) {
        requireView().findViewById<ImageButton>(R.id.taskLocationAtUserButton).visibleOrGone(
            show
        )
        requireView().findViewById<View>(R.id.taskLocationAtUserButtonShadow).visibleOrGone(show)
    }

    /**
     * Shows or hides the button together with its shadow view; needs onViewCreated to have run.
     */
    fun showCentreButton(how: Boolean) {
        centreButton.visibleOrGone(how)
        centreButtonShadow.visibleOrGone(how)
    }

    private fun remove(surfaceID: String) = visibleSurfaceIdToArtists.remove(surfaceID)
    private fun getSurfaceIdentifier(surface: Surface) = surface.id ?: googleMapId
    /**
     * Removing before inserting moves the key to the end of the insertion-ordered mutableMapOf, so
     * the latest registration is visited last in the update loops.
     */
    private fun handleSurfaceIdToArtistsMapping(
        surfaceID: String,
        artist: Artist
    ) {
        remove(surfaceID)
        visibleSurfaceIdToArtists[surfaceID] = artist
    }

    companion object {
        /**
         * Key under which the Google map artist, and any surface without an id, is stored.
         */
        private const val GOOGLE_MAP_ID = "google"
    }

    val googleMapId: String
        get() = GOOGLE_MAP_ID
}
