/*
 * Every edit copies the current definition with one change and passes it to setUpdatedPatrolDef,
 * which is the only writer of patrolDef and redraws every row from it. The pickers and dialogs are
 * started from this activity and call back into it, either inline or through the split-out
 * callback objects. Those objects can read patrolDef and call the public setUpdatedPatrolDef,
 * reallyDeleteSite and deleteRoute. Nothing is sent until submit, apart from the checkpoint tasks
 * that editRoute uploads when a route is saved.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.dialogs.DialogGeneric
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.BusinessClient
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone

/**
 * Creates or edits a patrol definition: its name, business client, site (none for a mobile
 * patrol), time zone and departments, sent with PatrolAPI's create or update call. The pickers
 * hand their choices to the split-out callbacks (Edit…Select, EditSiteDeleteRoute,
 * BindEditActions…), which change the definition through setUpdatedPatrolDef. Changing the site of
 * a definition with a route, or making it mobile, deletes the route after a confirmation.
 */
class PatrolDefinitionEditActivity : BuiltActivity() {

    /**
     * Used in this class only for emptyPatrolDef.
     */
    val patrolManager: PatrolManager = PatrolManager.getInstance()

    /**
     * Written only through setUpdatedPatrolDef; as a lateinit, reading it before onCreate calls
     * that throws.
     */
    lateinit var patrolDef: PatrolDefinition
        private set

    /**
     * True when either a first location or a non-empty locations list exists. For example, no
     * first location and an empty list give false, so no confirmation is asked.
     */
    private val hasRoute get() = patrolDef.firstLocation != null || !patrolDef.locations.isNullOrEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_definition_edit)
        val builder = superBuilder as Builder

        // Back closes the screen without sending the definition.
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.nameLayout).setOnClickListener { editName() }
        findViewById<View>(R.id.businessClientLayout).setOnClickListener { editBusinessClient() }
        findViewById<View>(R.id.siteLayout).setOnClickListener { editSite() }
        findViewById<View>(R.id.timeZoneLayout).setOnClickListener { editTimeZone() }
        findViewById<View>(R.id.departmentsLayout).setOnClickListener { editDepartments() }
        findViewById<View>(R.id.locationsLayout).setOnClickListener { editRoute() }
        findViewById<Button>(R.id.submitButton).setOnClickListener { submit() }

        // With no definition in the builder, the manager's empty definition is shown and edited.
        setUpdatedPatrolDef(builder.patrolDef ?: patrolManager.emptyPatrolDef())
    }

    /**
     * Keeps the changed definition and shows it. The mobile switch is set without its listener, so
     * showing a definition never asks to delete its route.
     */
    fun setUpdatedPatrolDef(patrolDefinition: PatrolDefinition) {
        patrolDef = patrolDefinition
        // A null userPatrolAdHoc counts as not mobile.
        val isMobile = patrolDef.userPatrolAdHoc == true
        findViewById<TextView>(R.id.nameTextView).text = patrolDef.definitionName ?: "-"
        findViewById<TextView>(R.id.businessClientTextView).text = patrolDef.businessClient?.let(EditBusinessClientName) ?: "-"
        findViewById<TextView>(R.id.siteTextView).text = patrolDef.site?.let(EditSiteName) ?: "-"
        // A mobile patrol has no site, so the site row is hidden.
        findViewById<View>(R.id.siteLayout).visibleOrGone(!isMobile)
        findViewById<Switch>(R.id.mobilePatrolSwitch).apply {
            setOnCheckedChangeListener(null)
            isChecked = isMobile
            setOnCheckedChangeListener { _, checked -> editMobilePatrol(checked) }
        }
        // The stored zone name is looked up in StaticData to show its display text; an unknown
        // name is shown as stored, and a missing zone as -.
        findViewById<TextView>(R.id.timeZoneTextView).text = patrolDef.timezone?.let { name ->
            StaticData.instance.timezones.firstOrNull { it.name == name }?.let(EditTimeZoneText) ?: name
        } ?: "-"
        val departments = UserManager.getInstance().departments
        // Ids are shown as department names from UserManager, falling back to the id itself. For
        // example, one known and one unknown id show the name, a comma and space, then the raw id.
        findViewById<TextView>(R.id.departmentsTextView).text =
            patrolDef.departmentIds?.takeIf { it.isNotEmpty() }?.joinToString(", ") { departments[it] ?: it } ?: "-"
        // Counts the first location plus the rest; for example, a first location and three more
        // show 4.
        findViewById<TextView>(R.id.locationsTextView).text =
            (listOfNotNull(patrolDef.firstLocation) + patrolDef.locations.orEmpty()).size.toString()
    }

    /** The site is removed, for a mobile patrol, which has none. */
    fun reallyDeleteSite() = setUpdatedPatrolDef(patrolDef.copy(site = null))

    /** The checkpoints are removed, since they belong to the site they were drawn on. */
    fun deleteRoute() = setUpdatedPatrolDef(patrolDef.copy(firstLocation = null, locations = null))

    private fun editName() {
        // A missing name opens the editor empty, and saving stores the text as the new name.
        EditItemActivity.forLongString(R.string.name_label, patrolDef.definitionName ?: "").apply {
            onSave = { setUpdatedPatrolDef(patrolDef.copy(definitionName = it)) }
        }.startFrom(this)
    }

    private fun editBusinessClient() {
        PickItemActivity.WithChoices<BusinessClient>(RegionManager.getInstance().businessClients).apply {
            title = getString(R.string.site_business_client_label)
            adapter = EditBusinessClientName
            subTextAdapter = EditBusinessClientId
            matchesText = EditBusinessClientMatch
            // The choice is handled by EditBusinessClientSelect, which gets both the picker and
            // this activity.
            onSuccess = EditBusinessClientSelect(this, this@PatrolDefinitionEditActivity)
        }.startFrom(this)
    }

    private fun editSite() {
        PickItemActivity.WithChoices<Site>(RegionManager.getInstance().sites).apply {
            title = getString(R.string.site_label)
            adapter = EditSiteName
            matchesText = EditSiteMatch
            // With a route, select is not run directly but wrapped in EditSiteDeleteRoute as the
            // confirmation's delete action.
            val select = EditSiteSelect(this, this@PatrolDefinitionEditActivity)
            onSuccess = { if (hasRoute) confirmDeleteRoute(EditSiteDeleteRoute(select, this@PatrolDefinitionEditActivity)) else select() }
        }.startFrom(this)
    }

    /**
     * Called only by the mobile switch's listener; without a route the change applies at once.
     */
    private fun editMobilePatrol(isChecked: Boolean) {
        val edit = BindEditActionsEditMobilePatrol(this, isChecked)
        if (hasRoute) confirmDeleteRoute(BindEditActionsMobileDelete(edit, this)) else edit()
    }

    /** Cancel leaves the definition as it was, and shows it again. */
    private fun confirmDeleteRoute(delete: (DialogGeneric) -> Unit) {
        DialogActivity.OldBuilder().apply {
            title = getString(R.string.patrol_definition_edit_map_label)
            message = getString(R.string.patrol_definition_edit_site_label_label_confirmation_label)
            negativeString = getString(R.string.cancel_action)
            // Redrawing the unchanged definition resets the mobile switch, undoing the tap that
            // opened this dialog.
            negativeAction = { EditSiteClose(it); setUpdatedPatrolDef(patrolDef) }
            positiveString = getString(R.string.delete_action)
            positiveAction = delete
        }.startFrom(this)
    }

    private fun editTimeZone() {
        PickItemActivity.WithChoices<StaticData.TimeZone>(StaticData.instance.timezones).apply {
            title = getString(R.string.patrol_definition_time_zone_label)
            adapter = EditTimeZoneText
            subTextAdapter = EditTimeZoneName
            matchesText = EditTimeZoneMatch
            onSuccess = EditTimeZoneSelect(this, this@PatrolDefinitionEditActivity)
        }.startFrom(this)
    }

    private fun editDepartments() {
        // The department map becomes id-name pairs, the form the picker works with.
        val departments = UserManager.getInstance().departments.toList()
        PickItemActivity.WithChoices(departments).apply {
            title = getString(R.string.departments_label)
            adapter = EditDepartmentName
            matchesText = EditDepartmentMatch
            min = 0
            max = 0
            // The pairs whose id is already on the definition start as chosen.
            chosen = departments.filter { patrolDef.departmentIds.orEmpty().contains(it.first) }
            // Reads the picker's chosen list at success; choosing none stores an empty list, which
            // shows as -.
            onSuccess = { setUpdatedPatrolDef(patrolDef.copy(departmentIds = chosen.map { it.first })) }
        }.startFrom(this)
    }

    /** The route is drawn on the site's map; leaving the drawing keeps it, with its checkpoint tasks. */
    private fun editRoute() {
        PatrolDefinitionLocationsPickActivity.Builder().apply {
            site = patrolDef.site
            // The first location and the rest are passed as one list, in order.
            locations = listOfNotNull(patrolDef.firstLocation) + patrolDef.locations.orEmpty()
            patrolDefName = patrolDef.definitionName
            // The stored surface id is looked up among the site's surfaces; no site or no match
            // passes none.
            selectedSurface = patrolDef.surfaceId?.let { id -> patrolDef.site?.surfaces?.firstOrNull { it.id == id } }
            // Only tasks referenced by a saved location's taskId are uploaded. The list is then
            // split back, so four locations become a first location and three more, and the chosen
            // surface's id is kept.
            saveAction = { locations, tasks, surface ->
                TaskManager.getInstance().uploadTasks(tasks.filter { task -> locations.any { it.taskId == task.id } })
                setUpdatedPatrolDef(patrolDef.copy(firstLocation = locations.firstOrNull(), locations = locations.drop(1), surfaceId = surface.id))
            }
        }.startFrom(this)
    }

    /** A definition without an id is created; one with an id is updated. */
    private fun submit() {
        // Both outcomes are handled by SubmitSuccess and SubmitFailure, which get this activity.
        val patrolAPI = NetworkServices.getInstance().patrolAPI
        val id = patrolDef.id
        (if (id == null) patrolAPI.createPatrolDefinition(patrolDef) else patrolAPI.updatePatrolDefinition(id, patrolDef))
            .subscribeOnceUI { result ->
                result.onSuccess(SubmitSuccess(this))
                result.onError(SubmitFailure(this))
            }
    }

    /** Without a definition the screen starts a new one. */
    class Builder(val patrolDef: PatrolDefinition? = null) : BuiltActivity.BuilderFor<PatrolDefinitionEditActivity>(PatrolDefinitionEditActivity::class.java)
}
