/*
 * Lets the user place patrol locations on a surface in a layout-declared
 * PatrolDefinitionLocationDrawFragment and hands the result back through the builder's saveAction
 * callback. onCreate copies the Builder's mode, locations, tasks, name, site and optional surface
 * into the draw fragment and shows or hides the surface selector. onResume re-reads the fragment's
 * surface each time to toggle the centring and at-user buttons. Both the on-screen back button and
 * system back finish the activity and report the locations, the drawn tasks and the surface to the
 * caller.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.LocationListFragment
import com.pelvovik.core.android.fragment.PatrolDefinitionLocationDrawFragment
import com.pelvovik.core.android.helper.LocationsInflater
import com.pelvovik.core.android.model.entity.PatrolDefinition.PatrolLocation
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.Surface
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.visibleOrGone

class PatrolDefinitionLocationsPickActivity : BuiltActivity() {

    private lateinit var builder: Builder
    private lateinit var locationDrawFragment : PatrolDefinitionLocationDrawFragment
    private var locationListFragment : LocationListFragment? = null

    private var listVisible = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_definition_locations_pick)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        // Kept as a field because saveAction needs the caller's callback long after onCreate.
        builder = superBuilder as Builder

        val locations = builder.locations
        val patrolDefName = builder.patrolDefName
        // initial task list passed in
        val taskItems = builder.taskItems

        // Looked up rather than added, so R.id.drawFragment must already be inflated by
        // setContentView above.
        locationDrawFragment =
            supportFragmentManager.findFragmentById(R.id.drawFragment) as PatrolDefinitionLocationDrawFragment
        locationDrawFragment.apply {
            setMode(builder.mode)
            this.locations = locations
            this.tasks = taskItems
            setPatrolDefName(patrolDefName)
            setSite(builder.site)

            // With no selectedSurface, neither setSurface nor setMaps is called here; a
            // preselected surface becomes the only map offered.
            builder.selectedSurface?.let { surface ->
                setSurface(surface)
                setMaps(listOf(surface))
            }
        }

        // The button and its shadow always share one visibility so no orphan shadow is drawn.
        findViewById<ImageButton>(R.id.surfaceSelectorButton).visibleOrGone( builder.showSurfaceSelector )
        findViewById<View>(R.id.surfaceSelectorButtonShadow).visibleOrGone( builder.showSurfaceSelector )

        // Set title
        findViewById<TextView>(R.id.titleTextView).run {
            // title holds a string resource id, not text, and defaults to
            // patrol_definition_edit_map_label.
            text = getString(builder.title)
        }
    }

    override fun onResume() {
        super.onResume()

        // The centre and at-user buttons are only shown while the surface has no id.
        findViewById<ImageButton>(R.id.centreButtonAccordion).visibleOrGone( locationDrawFragment.surface.id == null )
        findViewById<ImageButton>(R.id.taskLocationAtUserButton).visibleOrGone( locationDrawFragment.surface.id == null )
        findViewById<View>(R.id.centreButtonShadowAccordion).visibleOrGone( locationDrawFragment.surface.id == null )
        findViewById<View>(R.id.taskLocationAtUserButtonShadow).visibleOrGone( locationDrawFragment.surface.id == null )
    }

    override fun onBackPressed() {
        // finish only requests closing, so the save below still runs with the fragment's current
        // data in this same call.
        finish()
        val patrolLocations = locationDrawFragment.locations
        saveAction(patrolLocations, locationDrawFragment.surface)
    }

    private fun saveAction(locs : List<PatrolLocation>, surface: Surface) {
        val drawnTasks = locationDrawFragment.tasks
        // tasks whose evidence list is empty
        val tasks = drawnTasks.filter { it.evidence?.size == 0 }
        // Example: a location with taskId "t1" where task t1 has evidence = [] is copied with
        // taskId = null; if t1's evidence is null or holds two items, the location is kept
        // unchanged.
        val patrolLocations = locs.map { loc ->
            tasks.find { it.id == loc.taskId }?.let {
              loc.copy(taskId = null)
            } ?: loc
        }

        // drawnTasks go out unfiltered, including tasks whose locations were just unlinked.
        builder.saveAction(patrolLocations, drawnTasks, surface)
    }

    class Builder : BuiltActivity.BuilderFor<PatrolDefinitionLocationsPickActivity>(PatrolDefinitionLocationsPickActivity::class.java) {
        var site : Site? = null
        var mode : LocationsInflater.Mode = LocationsInflater.Mode.INCIDENT
        var locations : List<PatrolLocation> = listOf()
        var taskItems : List<TaskItem> = listOf()
        var patrolDefName: String? = null
        var title: Int = R.string.patrol_definition_edit_map_label
        var selectedSurface: Surface? = null
        var showSurfaceSelector : Boolean = true
        /**
         * The default does nothing, so a caller that wants the picked locations must set this
         * before starting.
         */
        var saveAction : (List<PatrolLocation>, List<TaskItem>, Surface) -> Unit = { _, _, _ -> }
    }
}
