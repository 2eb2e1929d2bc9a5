/*
 * Lets the user align a map image with a geographic map by dropping matching points on both views,
 * then solves homographies between them. Image drops collect in pointsU and geographic drops in
 * pointsX; trySolve pairs the first four of each and stores both directions through the task
 * manager. While isSolving is false, a drop on one view is projected through a stored homography
 * and mirrored onto the other. mapArtist exists only after the fragment reports its artists, so
 * the geographic drop handler is set up in that callback.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import com.pelvovik.core.android.R
import com.pelvovik.core.android.maps.ImageMapArtist
import com.pelvovik.core.android.maps.MapArtist
import com.pelvovik.core.android.maps.MapBaseFragment
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_edit_map.*

class EditMapActivity : BuiltActivity() {

    private lateinit var builder: Builder
    private val taskManager = TaskManager.getInstance()
    private lateinit var map: Surface
    private lateinit var mapArtist : MapArtist
    private lateinit var mapImageArtist : ImageMapArtist

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_map)
        backButtonView.setOnClickListener {
            onBackPressed()
        }

        // superBuilder is cast to this activity's Builder, which supplies the surface, the image
        // URL and the success callback.
        builder = superBuilder as Builder

        // Without an existing surface, a new one is built from the URL alone, so it has no
        // homographies yet and trySolve will ask for four points.
        map = builder.map ?: Surface(imageUrl = builder.url)

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as MapBaseFragment
        mapFragment.onArtistsCreated = { onArtistsCreated(it) }
        val mapImageUrl = map.imageUrl ?: throw Exception("No image provided.")
        mapImageView.setImage(mapImageUrl)

        mapImageArtist = ImageMapArtist(this, mapImageView, map)

        // Every image drop is recorded for solving. It is drawn on the image only when it has
        // coordinates and the surface already has toGeo. It is projected onto the geographic map
        // only outside solving mode, with the projected y passed first to Point.
        mapImageArtist.onDrop = { x ->
            pointsU = pointsU + x
            val lon = x.longitude
            val lat = x.latitude
            val origin = map.toGeo
            if (lon != null && lat != null && origin != null) {
                mapImageArtist.add(x)
            }
            if (!isSolving && lon != null && lat != null && origin != null) {
                val xp = origin.x(lon, lat)
                val yp = origin.y(lon, lat)
                mapArtist.add(Point(yp, xp))
            }
        }

        button.setOnClickListener {trySolve()}
        mapHeader.setOnClickListener {
            mapImageView.visibility = if (mapImageView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        googleMapHeader.setOnClickListener {
            googleMapContainer.visibility = if (googleMapContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    private var pointsX = listOf<Point>()
    private var pointsU = listOf<Point>()
    private var isSolving = true

    private fun onArtistsCreated(mbf: MapBaseFragment) {
        mapArtist = mbf.mapArtist
        mapArtist.onDrop = { x ->
            pointsX = pointsX + x
            mapArtist.add(x)
            if (!isSolving) {
                val lon = x.longitude
                val lat = x.latitude
                val fromGeo = map.fromGeo
                // A zero fromGeo counts as unsolved, so no mirrored point is made.
                if (lon != null && lat != null && fromGeo != null && !fromGeo.isZero()) {
                    val toX = fromGeo.x(lon, lat)
                    val toY = fromGeo.y(lon, lat)
                    pointsU = pointsU + Point(toX, toY)
                    mapImageArtist.add(Point(toY, toX))
                }
            }
        }
        mapArtist.setAutoCentre()
    }

    private fun trySolve() {
        if (pointsX.size >= 4 && pointsU.size >= 4) {
            // Only the first four points of each list are used. listOfNotNull drops missing
            // coordinates, so an array can hold fewer than eight values.
            val to = listOfNotNull(pointsU[0].longitude, pointsU[0].latitude, pointsU[1].longitude, pointsU[1].latitude,
                pointsU[2].longitude, pointsU[2].latitude, pointsU[3].longitude, pointsU[3].latitude)
                .toDoubleArray()
            val from = listOfNotNull(pointsX[0].longitude, pointsX[0].latitude, pointsX[1].longitude, pointsX[1].latitude,
                pointsX[2].longitude, pointsX[2].latitude, pointsX[3].longitude, pointsX[3].latitude)
                .toDoubleArray()
            // Image points (pointsU) map to geo points (pointsX), and the inverse
            val toGeo = Surface.Homography.forMapping(to, from)
            val fromGeo = Surface.Homography.forMapping(from, to)

            taskManager.setMapHomographies(map, toGeo, fromGeo)
            changeToDoneButton()
            return
        }
        // With too few points, a surface lacking toGeo just asks for four. A surface that already
        // has toGeo hides the solve button and switches to mirroring drops with the stored
        // homographies.
        if (map.toGeo == null)
            showSnackBar(getString(R.string.map_select_four_points_for_geo_data))
        else {
            showSnackBar(getString(R.string.map_not_enough_points_to_solve_geo_data))
            isSolving = false
            button.visibleOrGone(false)
        }
    }

    private fun changeToDoneButton() {
        // Leaving solving mode makes later drops mirror between the two views.
        isSolving = false
        button.text = getString(R.string.done_action)
        // The solve listener is replaced, so the button now closes the activity and hands the
        // surface to onSuccess.
        button.setOnClickListener {
            finish()
            builder.onSuccess(map)
        }
    }

    class Builder: BuilderFor<EditMapActivity>(EditMapActivity::class.java) {
        var map : Surface? = null
        var url : String? = null
        /**
         * Defaults to a no-op, so a caller that sets nothing receives no result.
         */
        var onSuccess : (Surface) -> Unit = {}
    }
}
