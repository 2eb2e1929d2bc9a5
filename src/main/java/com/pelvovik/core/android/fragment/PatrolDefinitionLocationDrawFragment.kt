/*
 * Builds a patrol route on a map: the user drops or drags points, places one at their own
 * position, and taps a point to open a dialog that edits its QR code, its waypoint or checkpoint
 * flag, its evidence task, or deletes it. Every change assigns a new list to `locations`. Its
 * setter caps the list at 100, forces the first location to sequence 1 as a waypoint, and redraws
 * all map artists once they exist. Address lookups run over the network and write the address back
 * by matching coordinates. Choosing another surface can discard the route after the user confirms.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.BarcodeScannerActivity
import com.pelvovik.core.android.activity.DialogActivity.OldBuilder
import com.pelvovik.core.android.activity.EditListActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.dialogs.DialogPatrolLocation
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.maps.MapAccordionFragment
import com.pelvovik.core.android.maps.MapLine
import com.pelvovik.core.android.maps.MapPatrolLocation
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.ActivityManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.addOrReplace
import com.pelvovik.core.android.util.swap
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone

class PatrolDefinitionLocationDrawFragment : MapAccordionFragment() {
    /**
     * Set by the dialog's waypoint/checkpoint toggle. `updateDialogAndLocations` reads and clears
     * it to choose between renumbering the whole route and a plain replacement.
     */
    private var isWaypointOrCheckpointChanged = false


    /**
     * Set in `onClick` and `onTaskAtLocationClicked`, and read by the scanner callback and
     * `onScanned`, so a location must have been opened before a scan result arrives.
     */
    private lateinit var patrolLocation: PatrolDefinition.PatrolLocation
    private var patrolDefName: String? = null
    private var site: Site? = null


    private var mode: LocationsInflater.Mode = LocationsInflater.Mode.INCIDENT

    /**
     * Searched before `TaskManager` when resolving a location's task, and updated with the saved
     * copy after evidence is edited.
     */
    var tasks: List<TaskItem> = listOf()



    var locations: List<PatrolDefinition.PatrolLocation> = listOf()
        set(value) {
            // An oversized list is rejected and the field keeps its previous value. The redraw
            // puts the map back in line with that list, so a marker that caused the overflow
            // disappears again.
            if (value.size > 100) {
                showSnackBar(R.string.patrol_definition_edit_too_many_locations)
                redrawEverything()
                return
            } else {
                // The field is assigned before the first-location fix so that the replacement
                // below works on the new list rather than the old one.
                field = value
                // The first location always starts the sequence
                value.firstOrNull()?.let { location ->
                    val newPoint =
                        location.point?.copy(isWaypoint = true)
                    // For example, if the first entry has sequence 3 and its point is not a
                    // waypoint, it is replaced by a copy with sequence 1 and `isWaypoint = true`;
                    // a first location without a point gets sequence 1 and keeps a null point.
                    field =
                        field.swap(
                            location,
                            location.copy(
                                checkPointSequence = 1,
                                point = newPoint
                            )
                        )
                }

                // Before the map artists exist the list is only stored. `onArtistsCreated` assigns
                // it again to trigger the first draw.
                if (!artistsCreated()) return
                redrawEverything()
            }
        }

    /**
     * Snapshot taken when the artists are created. It is restored when the user switches back to a
     * surface with the same id as `oldSurface`.
     */
    private var oldLocations: List<PatrolDefinition.PatrolLocation> = listOf()


    // chart
    private var isClosed = true

    //region surface
    private var chosenSurface: com.pelvovik.core.android.model.entity.Surface =
        googleMapSurface
    /**
     * The surface given through `setSurface`, or the Google map when that was null. Only its id is
     * compared when a new surface is picked.
     */
    private var oldSurface: com.pelvovik.core.android.model.entity.Surface =
        googleMapSurface

    //endregion

    private val barcodeLauncherHandler = BarcodeScannerActivity.launcherAndHandler(this) {
        // A successful scan marks the currently opened location as user defined, then stores the
        // code through `onScanned`.
        it?.onSuccess {
            patrolLocation.userDefined = true
            onScanned(it)
        }
        it?.onError { error -> showSnackBar(error.localizedMessage) }
    }
    private var taskManager :TaskManager =  TaskManager.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_patrol_definition_location_draw, container, false)
    }

    /**
     * Shows the surface selector and the at-my-location buttons and wires them, together with the
     * reset button, to their handlers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showSurfaceSelectorButton(true)
        showTaskLocationAtUserLocationButton(true)

        requireView().findViewById<ImageButton>(R.id.taskLocationAtUserButton)
            .setOnClickListener {
                onTaskAtLocationClicked()
            }

        requireView().findViewById<ImageButton>(R.id.surfaceSelectorButton)
            .setOnClickListener { onSurfaceSelectorButtonClick() }

        requireView().findViewById<ImageButton>(R.id.resetButton).setOnClickListener {
            reset()
        }
    }

    /**
     * Hooks the drop, click and drag callbacks into the main map artist so that pins are created
     * and edited through this fragment.
     */
    override fun onArtistsCreated() {

        mapArtist.onDrop = {
            onDrop(it)
        }
        mapArtist.onClick = {
            onClick(it)
        }
        mapArtist.onDrag = { o, marker, isDone ->
            onDrag(o, marker, isDone)
        }

        activity?.after(10) {
            updateMyMarker()
        }

        // Assigning the list back to itself runs the setter now that the artists exist, drawing
        // whatever route was supplied earlier.
        oldLocations = locations
        locations = oldLocations

        mapArtist.setAutoCentre()
    }

    override fun onUpdatedRegion() {}

    override fun onUpdatedSites() {}

    /**
     * Image-map surfaces get the same handlers, so dropping, tapping and dragging behave the same
     * as on the Google map.
     */
    override fun onImageMapArtistsCreated() {
        if (imageMapArtistsMappingCreated()) {
            mapSurfacesBackToImageMapArtists.values
                .map { artist ->
                    artist.onDrop = { onDrop(it) }
                    artist.onClick = { onClick(it) }
                    artist.onDrag = { o, marker, isDone ->
                        onDrag(o, marker, isDone)
                    }
                }
        }
    }

    /**
     * Asks for confirmation and then clears the route. An open location dialog is closed first
     * because it would still refer to a location that is no longer in the list.
     */
    private fun reset() {
        (ActivityManager.getInstance().visibleActivity ?: BaseApplication.instance)
            .let { context ->
                OldBuilder()
                    .title(context.getString(R.string.delete_patrol_route_label))
                    .message(context.getString(R.string.are_you_sure_label))
                    .negativeString(context.getString(R.string.cancel_action))
                    .negativeAction { it.close() }
                    .positiveString(context.getString(R.string.confirm_action))
                    .positiveAction {
                        if (artistsCreated()) {
                            dialogArtist.visibleDialog?.close()
                        }
                        locations = listOf()
                        it.close()
                    }
                    .startFrom(this)
            }
    }

    fun setMode(mode: LocationsInflater.Mode) {
        this.mode = mode
    }

    fun setPatrolDefName(patrolDefName: String?) {
        this.patrolDefName = patrolDefName
    }

    fun setSite(site: Site?) {
        this.site = site
    }

    /**
     * Closes any open dialog before adding the new point, so it cannot go on editing a different
     * location.
     */
    private fun onDrop(it: Point) {
        dialogArtist.visibleDialog?.close()
        createPatrolLocation(it)
    }

    /**
     * In an empty route the new location gets sequence 1, and the setter then also marks its point
     * as a waypoint. Every later location gets a copy of the point with `isWaypoint = false`. The
     * address lookup starts after the location is appended and finds it again by its coordinates.
     */
    private fun createPatrolLocation(point: Point): PatrolDefinition.PatrolLocation {
        val location = PatrolDefinition.PatrolLocation(point = point)
        // Set up and modify location point
        val newLocation = if (locations.isEmpty()) {
            location.copy(checkPointSequence = 1)
        } else {
            location.copy(
                point = point.copy(isWaypoint = false)
            )
        }
        locations += newLocation
        lookupAddressForPoint(point)
        return newLocation
    }

    /**
     * Objects other than patrol locations, such as route lines, are logged and then ignored.
     */
    private fun onClick(it: Any?) {
        log(it.toString())
        if (it !is PatrolDefinition.PatrolLocation)  return
        Log.i(
            "Patrol Location Draw",
            "${it.address} ${(it).checkPointSequence} ${(it).point?.toLatLng()} ${(it).qrCode} taskID is ${it.taskId}"
        )

        // Remembered so that the scanner callback, which gets only the code, knows which location
        // to update.
        this.patrolLocation = it
        // Each dialog callback builds a copy of the dialog's current location and sends it through
        // `updatePatrolLocation`, which swaps it into the list and refreshes the dialog.
        DialogPatrolLocation(dialogArtist).let { dialog ->
            (ActivityManager.getInstance().visibleActivity
                ?: BaseApplication.instance).let { context ->
                dialog.patrolLocation = it
                dialog.setTask(getTask(it))
                dialog.onScan = {
                    barcodeLauncherHandler.launch(null)
                }
                dialog.onQRDelete = {
                    updatePatrolLocation(dialog.patrolLocation.copy(qrCode = null))
                }
                // The callback's boolean becomes the point's waypoint flag. The flag set here
                // makes the update renumber every checkpoint instead of replacing a single entry.
                dialog.onChange = {
                    isWaypointOrCheckpointChanged = true
                    updatePatrolLocation(
                        dialog.patrolLocation.copy(
                            point = dialog.patrolLocation.point?.copy(
                                isWaypoint = it
                            )
                        )
                    )
                }

                dialog.onEvidenceClicked = {
                   editEvidence(dialog.patrolLocation)
                }
                dialog.onDeleteEvidence = {
                    updatePatrolLocation(dialog.patrolLocation.copy(taskId = null))
                }

                // After confirmation the location is removed and the remaining checkpoints are
                // renumbered without tracking any particular location.
                dialog.onDeletePoint = {
                    OldBuilder()
                        .title(context.getString(R.string.patrol_definition_delete_point_labelue_label))
                        .message(context.getString(R.string.are_you_sure_label))
                        .negativeString(context.getString(R.string.cancel_action))
                        .negativeAction { it.close() }
                        .positiveString(context.getString(R.string.confirm_action))
                        .positiveAction {
                            locations -= dialog.patrolLocation
                            updateSequence(locations, null)
                            it.close()
                            dialog.close()
                        }
                        .startFrom(this)
                }

                dialog.show()
            }
        }
    }

    private fun onDrag(
        o: Any?,
        marker: Any?,
        isDone: Boolean
    ) {
        // Only the end of a drag changes the model. Intermediate drag events are ignored.
        if (isDone) {
            val old = o as? PatrolDefinition.PatrolLocation ?: return
            var latLng = Point()
            // A Google Maps marker reports a LatLng that has to be converted, while an image-map
            // marker already reports a `Point`.
            if (marker is com.google.android.gms.maps.model.Marker) {
                latLng =
                    Point.fromLatLng(marker.position)
            }
            if (marker is com.pelvovik.core.android.imagemap.Marker) {
                latLng =
                    marker.position
            }
            // Only latitude and longitude are replaced; the rest of the location, including its QR
            // code and task, is kept.
            val new = old
                .copy(point = old.point?.copy(latLng.latitude, latLng.longitude))

            log("model = $o")
            log("marker = $marker")

            // The old entry is swapped for the moved one, and the address is then looked up for
            // the new position.
            locations = locations.swap(old, new)
            new.point?.let { lookupAddressForPoint(it) }
        }
    }

    //region redraw
    private fun redrawEverything() {
        // Clears the Google map and every visible surface artist before drawing, so no markers
        // from an earlier list are left behind.
        mapArtist.removeAll()
        // The top bar is shown only while the route has at least one location.
        requireView().findViewById<LinearLayout>(R.id.topBarLayout).visibleOrGone(locations.isNotEmpty())


        visibleSurfaceIdToArtists.values.map { it.removeAll() }

        updateMyMarker()

        redrawLocations()
    }

    private fun redrawLocations() {
        // Locations without a point are kept out of the route line. `drawRoute` throws on a null
        // point.
        val validLocations = locations.filter { it.point != null }
        val pinCount = validLocations.size
        // The route is built from every location that has a point, in list order, so the line
        // follows the sequence in which points were added.
        drawRoute(validLocations)
        // Pins are attempted for every location, but `drawPatrolLocation` skips those without a
        // point.
        locations.map { location -> drawPatrolLocation(location) }
        // The camera is fitted to all items only when there are at least two pins to frame.
        if (pinCount > 1) mapArtist.moveToAll()
    }
//endregion

    //region chart
    private fun drawRoute(patrolLocations: List<PatrolDefinition.PatrolLocation>) {
        val coordinates = patrolLocations.map { it.point ?: throw Exception("Location point is null.") }

        // With points A, B and C the route draws A–B–C and the connector draws C–A. With only two
        // points no connector is drawn, because the route line already joins them.
        if (isClosed && coordinates.size > 2) {
            // Line joining the last point back to the first one
            val closedCoordinates = listOf(coordinates.last()) + coordinates.first()
            if (closedCoordinates.size >= 2)
                MapLine(
                    "patrol-route-connector",
                    closedCoordinates,
                    null,
                    R.color.map_incident_stroke,
                    null,
                    R.color.map_incident_stroke
                ).let {
                    // Every line is added to the Google map artist and also to each visible
                    // surface artist, so the route appears on whichever map is shown.
                    mapArtist.add(it)
                    visibleSurfaceIdToArtists.values.map { artist -> artist.add(it) }
                }
        }

        if (coordinates.size >= 2)
            MapLine(
                "patrol-route",
                coordinates,
                null,
                R.color.map_incident_stroke,
                null
            ).let {
                mapArtist.add(it)
                visibleSurfaceIdToArtists.values.map { artist -> artist.add(it) }
            }
    }

    //endregion

    //region pins
    private fun drawPatrolLocation(l: PatrolDefinition.PatrolLocation) {
        l.point?.let {
            // A location with a sequence of 0 or null gets the handle icon, and any other location
            // gets the subsequent-location icon. Only positive sequences are passed on as the
            // pin's number.
            val icon: Int = if (l.checkPointSequence == 0 || l.checkPointSequence == null) R.drawable.icon_handle_incident else R.drawable.icon_incident_subsequent_location_marker
            MapPatrolLocation(l, icon, l.checkPointSequence?.let { if (it > 0) it else null }).let {
                mapArtist.add(it)
                visibleSurfaceIdToArtists.values.map { artist -> artist.add(it) }
            }
        }

    }

    //endregion

    //region lookupAddress
    private fun lookupAddressForPoint(pt: Point) {
        // On an image surface (non-null id) the point's u/v values are converted with the
        // surface's `toGeo` mapping. The result is built as `Point(y, x)`, and the raw point is
        // used when the mapping is null.
        val imagePoint = if (chosenSurface.id == null) pt
        else chosenSurface
            .toGeo
            .let { geoMap ->
                val u = pt.toU()
                val v = pt.toV()
                if (geoMap != null) Point(geoMap.y(u, v), geoMap.x(u, v)) else pt
            }

        // Throws when the user has no region id, so no request is made.
        val regionId = PersistenceServices.getInstance().user?.general?.regionId
            ?: throw Exception("No regionId trying to get suggested locations.")
        NetworkServices.getInstance().regionsAPI.getAddress(regionId, imagePoint).subscribeOnceUI {
            // On the Google map the returned location's own point is matched against the route. On
            // a surface the returned point is in geographic coordinates, so the original image
            // point `pt` is matched instead.
            it.onSuccess { location ->
                locations = if (chosenSurface.id == null) locations.map { if (it.samePointAs(location)) it.copy(address = location.address) else it }
                else locations.map {
                    if (it.samePointAs(Location(point = pt))) {
                        it.copy(address = location.address)
                    } else it
                }
            }
        }
    }
    //endregion

    //region lookupTools
    // Whether this location's point has the same coordinates as the given location's point.
    private fun PatrolDefinition.PatrolLocation.samePointAs(location: com.pelvovik.core.android.model.entity.Location?): Boolean {
        // Returns false when either side has no point.
        return point?.let { point -> location?.point?.let { point.hasLatLngOf(it.toLatLng()) } } ?: false
    }
    //endregion

    //region sequenceable
    private fun onTaskAtLocationClicked() {
        // Does nothing until a user position has been stored. Otherwise it creates the location
        // there and opens its dialog straight away.
        val latLng = PersistenceServices.getInstance().user?.latLng ?: return
        createPatrolLocation(
            Point(latLng.latitude, latLng.longitude, !locations.isNullOrEmpty())
        ).let {
            patrolLocation = it
            onClick(it)
        }
    }

    val surface: Surface get() {
        return chosenSurface
    }

    private fun onSurfaceSelectorButtonClick() {
        // Does nothing when no site or site surfaces are set. The Google map is always offered as
        // the first choice.
        site?.surfaces?.let { surfaces ->
            PickItemActivity
                .WithChoices(listOf<Surface>(googleMapSurface) + surfaces)
                .apply {
                    title = getString(R.string.select_surface)
                    chosen =
                        listOfNotNull(
                            chosenSurface
                        )
                    adapter = { surface ->
                        surface.name
                            ?: getString(R.string.pin_drop_unnamed_map)
                    }
                    subTextAdapter = { surface -> surface.description }
                    imageAdapter = { surface -> surface.imageUrl }
                    // Returning to a surface with the same id as `oldSurface` restores the
                    // snapshot; any other surface starts with an empty route. For example,
                    // switching from the original surface to another one with three points placed
                    // gives an empty list, which differs from the current one, so a confirmation
                    // is shown.
                    onSuccess = {
                        chosenSurface = chosen.first()

                        val resetMaps = listOf(
                            resetGeoData(chosenSurface)
                        )
                        val resetLocations =
                            if (chosenSurface.id == oldSurface.id) oldLocations else listOf()

                        if (resetLocations != locations) {
                            (ActivityManager.getInstance().visibleActivity
                                ?: BaseApplication.instance).let { context ->
                                OldBuilder()
                                    .title(context.getString(R.string.patrol_definition_change_surface_labelue_label))
                                    .message(context.getString(R.string.patrol_definition_edit_site_label_label_confirmation_label))
                                    .negativeString(context.getString(R.string.cancel_action))
                                    .negativeAction { it.close() }
                                    .positiveString(context.getString(R.string.confirm_action))
                                    .positiveAction {
                                        if (artistsCreated()) {
                                            dialogArtist.visibleDialog?.close()
                                        }
                                        setMaps(resetMaps)
                                        locations = resetLocations
                                        it.close()
                                    }
                                    .startFrom(this@PatrolDefinitionLocationDrawFragment)
                            }
                        } else {
                            // When the new list equals the current one nothing would be lost, so
                            // the maps are switched without asking.
                            setMaps(resetMaps)
                            locations = resetLocations
                        }
                    }
                    startFrom(this@PatrolDefinitionLocationDrawFragment)
                }
        }
    }

    fun setSurface(newSurface: Surface?) {
        // A null surface means the Google map. Both fields are set so that the first selection in
        // the picker compares against this surface.
        oldSurface = newSurface ?: googleMapSurface
        chosenSurface = oldSurface
        setMaps(
            listOf(
                resetGeoData(oldSurface)
            )
        )
    }



    private fun resetGeoData(
        mapSurface: Surface
    ): Surface {
        // `setMaps` receives a copy of the surface with both geo mappings cleared. `chosenSurface`
        // keeps its own mappings for address lookups.
        return mapSurface.copy(fromGeo = null, toGeo = null)
    }
    //endregion

    //region Update Fields
    // Lets the application know what QR that user scanned.
    private fun onScanned(qrCode: String) {
        // Stores the location with the scanned code and passes the same object on for the list and
        // dialog update.
        patrolLocation = this.patrolLocation
            .copy(qrCode = qrCode)
            .also { updatePatrolLocation(it) }
    }

    // Updates the patrol location and then refreshes it in the sequence of the route.
    private fun updatePatrolLocation(updatedPatrolLocation: PatrolDefinition.PatrolLocation) {
        // The change is applied on the UI thread, and it is dropped when the fragment has no
        // activity.
        patrolLocation = updatedPatrolLocation
        activity?.runOnUiThread {
            updateDialogAndLocations()
        }
    }


    /**
     * Works only while a location dialog is showing. The dialog's copy is treated as the old entry
     * that gets swapped out of the list.
     */
    private fun updateDialogAndLocations() {
        val dialog = dialogArtist.visibleDialog
        if (dialog is DialogPatrolLocation) {
            val oldPatrolLocation = dialog.patrolLocation
            var newPatrolLocation = this.patrolLocation

            val updatedLocations = locations.swap(oldPatrolLocation, newPatrolLocation)

            // Based on what user interacted with on the dialog, update the locations list.
            if (isWaypointOrCheckpointChanged) {
                // `updateSequence` assigns `locations` itself and returns the renumbered form of
                // the changed location, so the dialog shows its new sequence. The result is
                // non-null because `nuu` is non-null here.
                newPatrolLocation = updateSequence(updatedLocations, newPatrolLocation)!!
                isWaypointOrCheckpointChanged = false
            } else locations = updatedLocations

            // Set the dialog to the new info.
            patrolLocation = newPatrolLocation
            dialog.patrolLocation = newPatrolLocation
            dialog.setTask(getTask(dialog.patrolLocation))
        }
    }
    //endregion

    //region Location management
    // Renumbers the checkpoints of the route and returns the updated form of nuu.
    private fun updateSequence(
        locations: List<PatrolDefinition.PatrolLocation>, nuu: PatrolDefinition.PatrolLocation?
    ): PatrolDefinition.PatrolLocation? {
        // The counter starts at 1 and is incremented before use, so the first renumbered
        // checkpoint gets 2; the first location keeps 1 through the setter. For example, [A
        // checkpoint seq 1, B waypoint, C checkpoint seq 5] becomes A = 1, B = null, C = 2.
        var sequence = 1
        var updatedNuu = nuu
        // The fold starts from the list itself and swaps each original element for its updated
        // copy, so the list order is kept.
        val sequenced = locations
            .fold(locations) { acc, location ->
                var updated =
                    if (location.checkPointSequence != 1 && location.point?.isCheckPoint == true) {
                        sequence++
                        location.copy(checkPointSequence = sequence)
                    } else location
                // Waypoints carry no sequence number.
                if (location.point?.isCheckPoint == false) {
                    updated = location.copy(checkPointSequence = null)
                }
                // The returned location is found by equality with the original element, before its
                // sequence changes.
                if (nuu != null && location == nuu) {
                    updatedNuu = updated
                }
                acc.swap(location, updated)
            }
        // Assigning the property also applies the setter's size limit and first-location rule to
        // the renumbered list.
        this.locations = sequenced
        return updatedNuu
    }


    //endregion
    private fun getTask(patrolLoc: PatrolDefinition.PatrolLocation): TaskItem? {
        // A location without a task id has no task. Otherwise the local `tasks` list is searched
        // before `TaskManager`.
        val taskId =   patrolLoc.taskId
        taskId?: return null
           return tasks.firstOrNull { task -> task.id == taskId } ?: taskManager.getTaskWithId(taskId)
    }



    private fun editEvidence(patrolLoc: PatrolDefinition.PatrolLocation) {
      // An empty task id counts as none. An id that neither `tasks` nor `TaskManager` knows
      // throws.
      val  task =  patrolLoc.taskId?.takeIf { it.isNotEmpty() }?.let {

            tasks.firstOrNull { task -> task.id == it } ?: taskManager.getTaskWithId(it) ?: throw Exception("No tasks.")
        } ?:  run {
            // With no task yet, one is created with a name built from the definition name and
            // sequence, such as "Route Checkpoint 2 Tasks".
            val checkpointName = "$patrolDefName Checkpoint ${patrolLoc.checkPointSequence} Tasks"
            taskManager.createPatrolTask(checkpointName)
        }


        val builder = EditListActivity.forEvidence(task.evidenceList, true)

        // On save the edited evidence and the id of the task type named "PATROL_CHECKPOINT_TASK",
        // or null if none exists, are copied into the task. The task is replaced in `tasks`, and
        // the location is given its id, which links newly created tasks as well.
        builder.onSave = {
            val evidence =
                builder.list
            val taskTypeId =
                taskManager
                    .taskTypes
                    .firstOrNull { taskType -> taskType.typeName == "PATROL_CHECKPOINT_TASK" }
                    ?.id

            val newTask = task.copy(taskTypeID = taskTypeId, evidence = evidence)
            tasks = tasks.addOrReplace(newTask, task)

            // Update task Id
            updatePatrolLocation(patrolLoc.copy(taskId = newTask.id))
        }
        builder.startFrom(this)
    }
}
