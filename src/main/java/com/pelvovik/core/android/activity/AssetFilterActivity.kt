/*
 * Lets the user edit an AssetFilter and hands the result back through the Builder's onSelect
 * callback. Statuses and categories are picked in two ButtonGroups, and departments are chosen in
 * a PickItemActivity opened from the departments row. Every change to the filter goes through
 * setFilter, which stores it and redraws the buttons, the department text and the arrow/cross
 * icon. When Update is pressed, returnFilter reads the button groups again, expands or strips the
 * hidden categories, closes the screen and calls onSelect.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.AssetFilter
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class AssetFilterActivity : BuiltActivity() {
    /**
     * assetFilter is the filter the screen opens with, and null means an empty AssetFilter;
     * onSelect receives the edited filter after the screen has finished.
     */
    class Builder : BuiltActivity.BuilderFor<AssetFilterActivity>(AssetFilterActivity::class.java) {
        var assetFilter: AssetFilter? = null
        var onSelect: (AssetFilter) -> Unit = {}
    }

    /**
     * Departments live only here; statuses and categories in it are just the starting point and
     * are replaced from the button groups in returnFilter.
     */
    private var filter = AssetFilter()
    private val regionManager = RegionManager.getInstance()
    private val userManager = UserManager.getInstance()
    private lateinit var statusButtonGroup: ButtonGroup
    private lateinit var categoryButtonGroup: ButtonGroup
    /**
     * Allowed categories that get no button of their own; the OTHER button stands for all of them.
     */
    private var otherCategories: List<Asset.Type.Category> = listOf()
    private var usableCategories: List<Asset.Type.Category> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_asset_filter)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW

        // Assumes the activity was started through Builder; any other launch fails this cast.
        val builder = superBuilder as Builder

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener{ finish() }
        // Reset clears departments too, not just the buttons.
        findViewById<Button>(R.id.resetButton).setOnClickListener{setFilter(AssetFilter())}
        findViewById<Button>(R.id.updateButton).setOnClickListener{returnFilter()}
        statusButtonGroup = ButtonGroup(this, findViewById(R.id.statusLayout))
        statusButtonGroup.adapter = { getString((it as Asset.Status).stringResource()) }
        statusButtonGroup.choices = Asset.Status.values().toList()

        val allowableCategories = regionManager.getAllowableCategories()
        usableCategories = Asset.Type.Category.usableCategories(allowableCategories)
        otherCategories = Asset.Type.Category.otherCategories(allowableCategories)
        categoryButtonGroup = ButtonGroup(this, findViewById(R.id.categoryLayout))
        categoryButtonGroup.adapter = { getString((it as Asset.Type.Category).stringResource()) }
        categoryButtonGroup.choices = usableCategories

        findViewById<LinearLayout>(R.id.departmentsLayout).setOnClickListener { chooseDepartments() }
        // The icon acts as a toggle: an arrow with no departments opens the picker, a cross with
        // some departments clears them.
        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon).setOnClickListener {
            if (filter.departments.isEmpty()) {
                chooseDepartments()
            } else {
                clearDepartments()
            }
        }

        // Must run after both button groups are created, since setFilter writes to these lateinit
        // fields.
        setFilter(builder.assetFilter ?: AssetFilter())
    }

    private fun chooseDepartments() {
        // Each pair holds a department key (first) and its display name (second).
        val keyedDepartments = userManager.departments.toList()
        if (keyedDepartments.isEmpty()) {
            userManager.refreshDepartments()
            // With no departments cached, this asks for a refresh and calls itself again once the
            // update arrives. If the refresh returns no departments, the picker is not opened.
            userManager.departmentsUpdated.subscribeOnceUI {
                if (userManager.departments.isNotEmpty()) {
                    chooseDepartments()
                }
            }
        } else {
            with(PickItemActivity.WithChoices(keyedDepartments)) {
                title = getString(R.string.patrol_definition_filter_select_departments)
                // Marks the departments already in the filter as selected in the picker.
                chosen = keyedDepartments.filter { filter.departments.contains(it.first) }
                matchesText = { keyedDepartment, searchString ->
                    keyedDepartment.second.contains(searchString)
                }
                adapter = { keyedDepartment ->
                    keyedDepartment.second ?: "-"
                }
                max = 0
                // Only the keys of the chosen pairs are stored in the filter.
                onSuccess = {
                    setFilter(filter.copy(departments = chosen.map { it.first }))
                }
                startFrom(this@AssetFilterActivity)
            }
        }
    }

    private fun clearDepartments() {
        setFilter(filter.copy(departments = listOf()))
    }

    private fun setFilter(f: AssetFilter) {
        filter = f

        statusButtonGroup.chosen = f.chosenStatuses
        categoryButtonGroup.chosen = f.chosenCategories
        // Keys missing from the cached departments are left out of the text but stay in the
        // filter.
        val departments = f.departments.mapNotNull { userManager.departments[it] }
        findViewById<TextView>(R.id.departmentsTextView).setTextOrGone(departments.join(", "))
        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon).setImageResource(
            if (f.departments.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close
        )
    }

    private fun returnFilter() {
        val statuses = statusButtonGroup.chosen.map { it as Asset.Status }
        val categories = categoryButtonGroup.chosen.map { it as Asset.Type.Category }
        // OTHER stands for all the categories that have no button of their own
        val newCategories = if (categories.contains(Asset.Type.Category.OTHER)) {
            // For example, chosen [A, OTHER] with otherCategories [X, Y] gives [A, OTHER, X, Y].
            categories.union(otherCategories).toList()
        } else {
            // Without OTHER, hidden categories carried over from the starting filter are removed.
            categories.minus(otherCategories)
        }

        val newFilter = filter.copy(
            chosenStatuses = statuses,
            chosenCategories = newCategories
        )

        // The screen is closed before onSelect runs, so the callback acts on the screen beneath
        // it.
        finish()
        (superBuilder as Builder).onSelect(newFilter)
    }
}
