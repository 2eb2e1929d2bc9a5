/*
 * Lets the user edit a PatrolDefinitionFilter that starts from the Builder's filter or from a
 * default one. Every control builds a changed copy of the current filter and passes it to
 * setFilter, which stores it and redraws the visibility buttons, the three name lists and their
 * icons. The controls are the visibility buttons, the pickers for business clients, sites and
 * departments, the clear icons and reset. Leaving through the update button or back closes the
 * activity and hands the final filter to the Builder's onSelect callback.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.PatrolDefinitionFilter
import com.pelvovik.core.android.model.entity.BusinessClient
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class PatrolDefinitionFilterActivity : BuiltActivity() {

    /**
     * Carries the starting filter and the result callback into the activity; the default onSelect
     * ignores the result.
     */
    class Builder : BuiltActivity.BuilderFor<PatrolDefinitionFilterActivity>(PatrolDefinitionFilterActivity::class.java) {
        var patrolDefinitionFilter: PatrolDefinitionFilter? = null
        var onSelect: (PatrolDefinitionFilter) -> Unit = {}
    }

    enum class Visibility {
        SHOW_ARCHIVED
    }

    private lateinit var visibilityButtonGroup: ButtonGroup

    /**
     * Within this class only setFilter reassigns it, so the stored filter and the views stay in
     * step.
     */
    @JvmField
    var filter = PatrolDefinitionFilter()
    private val regionManager = RegionManager.getInstance()

    private val userManager = UserManager.getInstance()

    /**
     * The when has no else branch, so adding a Visibility constant will not compile until it gets
     * a string here.
     */
    fun Visibility.stringResource(): Int {
        return when (this) {
            Visibility.SHOW_ARCHIVED -> R.string.visibility_show_archives
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patrol_definition_filter)
        appStatePolicy = AppStatePolicy.ALLOW

        // The activity must be started from a Builder of this type, or this cast throws
        // ClassCastException.
        val builder = superBuilder as Builder

        findViewById<ImageButton>(R.id.backButtonView)
            .setOnClickListener { onBackPressed() }

        findViewById<Button>(R.id.resetButton)
            .setOnClickListener {
                // Reset swaps in a default filter but leaves the activity open; nothing is
                // returned until update or back.
                setFilter(PatrolDefinitionFilter())
            }

        findViewById<Button>(R.id.updateButton)
            .setOnClickListener {
                updateFilter()
            }

        // The group offers every Visibility value and labels each one through stringResource. Any
        // change copies the chosen values into chosenVisibilities.
        visibilityButtonGroup = ButtonGroup(this, findViewById(R.id.visibilityLayout))
            .apply {
                adapter = { (it as Visibility).stringResource().let { getString(it) } }
                choices = Visibility.values().toList()
                setOnChange {
                    val visibilities = chosen.map { it as Visibility }
                    setFilter(filter.copy(chosenVisibilities = visibilities))
                }
            }

        findViewById<LinearLayout>(R.id.businessClientsLayout)
            .setOnClickListener { chooseBusinessClients() }

        findViewById<LinearLayout>(R.id.departmentsLayout)
            .setOnClickListener { chooseDepartments() }

        findViewById<LinearLayout>(R.id.sitesLayout)
            .setOnClickListener { chooseSites() }

        // The icon does two jobs: with no business client chosen it opens the picker, otherwise it
        // clears the choice. setFilter swaps the drawable to match.
        findViewById<ImageView>(R.id.businessClientsCrossOrArrowIcon)
            .setOnClickListener {
                if (filter.businessClients.isEmpty())
                    chooseBusinessClients()
                else
                    clearBusinessClients()
            }

        findViewById<ImageView>(R.id.sitesCrossOrArrowIcon)
            .setOnClickListener {
                if (filter.sites.isEmpty())
                    chooseSites()
                else
                    clearSites()
            }

        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon)
            .setOnClickListener {
                if (filter.departments.isEmpty())
                    chooseDepartments()
                else
                    clearDepartments()
            }

        // This must run after visibilityButtonGroup is assigned above, because setFilter writes to
        // it and the lateinit property would otherwise throw.
        setFilter(builder.patrolDefinitionFilter ?: PatrolDefinitionFilter())
    }

    // Going back applies the current filter as well
    override fun onBackPressed() {
        // Back never reaches the default handling; updateFilter closes the activity itself and
        // reports the filter.
        updateFilter()
    }

    private fun updateFilter() {
        // The activity is finished first and onSelect then receives the filter as it stands at
        // this moment.
        finish()
        (superBuilder as Builder).onSelect(filter)
    }

    private fun chooseBusinessClients() {
        PickItemActivity.WithChoices(regionManager.businessClients)
            .apply {
                title = getString(R.string.select_business_clients_action)
                max = 1
                // Stored ids are turned back into BusinessClient objects for preselection. Ids
                // that regionManager no longer knows are silently dropped by mapNotNull.
                chosen = filter.businessClients.mapNotNull { regionManager.businessClientWithId(it) }
                matchesText = { it, needle -> it.matches(needle) }
                adapter = { it.name ?: "-" }
                subTextAdapter = { it.businessClientId }
                // Items with a null id are skipped, so only resolvable ids are written into the
                // filter.
                onSuccess = {
                    val ids = chosen.mapNotNull { it.id }
                    setFilter(filter.copy(businessClients = ids))
                }
            }
            .startFrom(this)
    }

    private fun chooseSites() {
        PickItemActivity.WithChoices(regionManager.sites)
            .apply {
                title = getString(R.string.patrol_definition_filter_select_sites)
                max = 1
                // The same round trip as for business clients: site ids are resolved for
                // preselection, and the non-null ids of the chosen sites are written back.
                chosen = filter.sites.mapNotNull { regionManager.siteWithId(it) }
                matchesText = { it, needle -> it.matches(needle) }
                adapter = { it.name ?: "-" }
                subTextAdapter = { it.siteId }
                onSuccess = {
                    val ids = chosen.mapNotNull { it.id }
                    setFilter(filter.copy(sites = ids))
                }
            }
            .startFrom(this)
    }

    private fun chooseDepartments() {
        userManager
            .departments
            .toList()
            .also {
                // An empty department list triggers a refresh and a one-shot subscription that
                // re-enters this method once departments are updated, then returns without opening
                // the picker. If the refresh still produces no departments, it is not retried.
                if (it.isEmpty()) {
                    userManager.refreshDepartments()
                    userManager.departmentsUpdated.subscribeOnceUI {
                        if (userManager.departments.isNotEmpty()) chooseDepartments()
                    }
                    return
                }
            }
            .let {
                // Departments come from a map as (key, name) pairs. The key is what the filter
                // stores, and the name is what is shown and searched.
                PickItemActivity.WithChoices(it)
                    .apply {
                        title = getString(R.string.patrol_definition_filter_select_departments)
                        // Preselects the pairs whose key is already in filter.departments.
                        chosen = it.filter { filter.departments.contains(it.first) }
                        // Typed text is matched against the department name only, never against
                        // its key.
                        matchesText = { it, needle -> it.second.contains(needle) }
                        adapter = { it.second ?: "-" }
                        max = 0
                        onSuccess = {
                            setFilter(filter.copy(
                                departments = chosen.map { it.first }
                            ))
                        }
                    }
                    .startFrom(this)
            }
    }

    private fun clearDepartments() {
        setFilter(filter.copy(departments = emptyList()))
    }

    private fun clearBusinessClients() {
        setFilter(filter.copy(businessClients = emptyList()))
    }

    private fun clearSites() {
        setFilter(filter.copy(sites = emptyList()))
    }

    /**
     * A stored id that cannot be resolved produces no text but still counts for the icon. For
     * example, with businessClients = [7] and no client 7 known, the joined text is empty while
     * the icon shows the close cross.
     */
    fun setFilter(filter: PatrolDefinitionFilter) {
        this.filter = filter

        visibilityButtonGroup.chosen = filter.chosenVisibilities

        findViewById<TextView>(R.id.businessClientsTextView)
            .setTextOrGone(
                filter.businessClients.mapNotNull { regionManager.businessClientWithId(it)?.name }.join(", ")
            )

        findViewById<ImageView>(R.id.businessClientsCrossOrArrowIcon)
            .setImageResource(
                if (filter.businessClients.isEmpty()) R.drawable.icon_arrow_right
                else R.drawable.icon_close
            )

        findViewById<TextView>(R.id.sitesTextView)
            .setTextOrGone(
                filter.sites.mapNotNull { regionManager.siteWithId(it)?.name }.join(", ")
            )

        findViewById<ImageView>(R.id.sitesCrossOrArrowIcon)
            .setImageResource(
                if (filter.sites.isEmpty()) R.drawable.icon_arrow_right
                else R.drawable.icon_close
            )

        // Department names are read from userManager.departments by key, so keys missing from that
        // map are left out of the text.
        findViewById<TextView>(R.id.departmentsTextView)
            .setTextOrGone(
                filter.departments.mapNotNull { userManager.departments[it] }.join(", ")
            )

        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon)
            .setImageResource(
                if (filter.departments.isEmpty()) R.drawable.icon_arrow_right
                else R.drawable.icon_close
            )
    }
}
