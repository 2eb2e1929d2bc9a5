/*
 * Lets the user edit a personnel filter of operational statuses, roles and departments, then hands
 * the result back through the caller's Builder callback. onCreate builds the status and role
 * choices from the current user's role, the region's allowable roles and the security company's
 * attendance tracking, then applies the incoming filter. setFilter is the one place that stores
 * the filter and brings the button groups, department text and icon into line with it.
 * returnFilter pairs two hidden values with their visible partners before finishing and calling
 * onSelect.
 */
package com.pelvovik.srm.operator.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.activity.BuiltActivity
import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.helper.ButtonGroup
import com.pelvovik.core.android.helper.PersonnelFilter
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.join
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.srm.operator.android.R

class PersonnelFilterActivity : BuiltActivity() {

    private lateinit var statusButtonGroup: ButtonGroup
    private lateinit var roleButtonGroup: ButtonGroup

    /**
     * The filter currently shown. Replace it only through setFilter so the views stay in step with
     * it.
     */
    private var filter: PersonnelFilter = PersonnelFilter()

    /**
     * ON_INTERRUPTABLE_TASK and SECURITY_COMPANY_MANAGER are never offered as choices;
     * returnFilter adds or removes them according to ON_TASK and MANAGER.
     */
    private val onInterruptableTask = User.Operational.Status.ON_INTERRUPTABLE_TASK
    private val onTask = User.Operational.Status.ON_TASK
    private val notLoggedIn = User.Operational.Status.NOT_LOGGED_IN

    private val securityCompanyManager = Role.SECURITY_COMPANY_MANAGER
    private val manager = Role.MANAGER

    private val userManager = UserManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personnel_filter)
        appStatePolicy = SRBaseActivity.AppStatePolicy.ALLOW
        // Assumes the activity was started from this class's Builder; the cast throws otherwise.
        val args = superBuilder as Builder

        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.resetButton).setOnClickListener { setFilter(PersonnelFilter()) }
        findViewById<Button>(R.id.updateButton).setOnClickListener { returnFilter() }

        val isSupervisor = PersistenceServices.getInstance().isUser(Role.SUPERVISOR)
        // Supervisors see every status except ON_INTERRUPTABLE_TASK and NOT_LOGGED_IN; other users
        // also see NOT_LOGGED_IN.
        val possibleStatuses: List<User.Operational.Status> = if (isSupervisor) User.Operational.Status.values().toList() - onInterruptableTask - notLoggedIn else User.Operational.Status.values().toList() - onInterruptableTask
        val availableRoles = RegionManager.getInstance().getAllowableRoles().filter {
            when (it) {
                Role.SUPERVISOR,
                Role.MANAGER,
                Role.SECURITY_COMPANY_MANAGER,
                Role.CUSTOMER,
                Role.CLIENT,
                Role.SRM_ADMIN,
                Role.SRM_EMPLOYEE -> false
                else -> true
            }
        }.toMutableList()
        // Non-supervisors get SUPERVISOR and MANAGER appended after the region's roles, so those
        // two appear last.
        if (!isSupervisor)
            availableRoles.apply {
                add(Role.SUPERVISOR)
                add(Role.MANAGER)
            }

        val securityCompany = RegionManager.getInstance().securityCompany
        // With no security company, tracking counts as off, so ON_BREAK and UNAVAILABLE are
        // hidden.
        val hasAttendanceTracking = securityCompany?.hasAttendanceTracking() ?: false
        val statuses = if (!hasAttendanceTracking) {
            possibleStatuses.filter { it != User.Operational.Status.ON_BREAK && it != User.Operational.Status.UNAVAILABLE }
        } else {
            possibleStatuses
        }

        statusButtonGroup = ButtonGroup(this, findViewById<LinearLayout>(R.id.statusLayout)).apply {
            // The adapter turns each choice into its label; the cast relies on choices holding
            // only statuses.
            adapter = { getString((it as User.Operational.Status).stringResource()) }
            choices = statuses
        }
        roleButtonGroup = ButtonGroup(this, findViewById<LinearLayout>(R.id.roleLayout)).apply {
            adapter = { getString((it as Role).stringResource()) }
            choices = availableRoles
        }

        findViewById<LinearLayout>(R.id.departmentsLayout).setOnClickListener { chooseDepartments() }
        // The icon acts on its state: the arrow opens the picker when no department is chosen, and
        // the cross clears them. setFilter swaps the image to match.
        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon).setOnClickListener {
            if (filter.departments.isEmpty())
                chooseDepartments()
            else
                clearDepartments()
        }

        // Must run after both button groups exist, since setFilter writes to them; a null incoming
        // filter starts empty.
        setFilter(args.personnelFilter ?: PersonnelFilter())
    }

    private fun chooseDepartments() {
        val departments = userManager.departments.toList()

        // With no departments cached, fetch them and retry once the update arrives; if the refresh
        // still yields none, the picker is not opened.
        if (departments.isEmpty()) {
            userManager.refreshDepartments()
            userManager.departmentsUpdated.subscribeOnceUI {
                if (userManager.departments.toList().isNotEmpty())
                    chooseDepartments()
            }
            return
        }

        PickItemActivity.WithChoices(departments).apply {
            setTitle(getString(R.string.patrol_definition_filter_select_departments))
            // Preselects the departments whose key is already in the filter.
            chosen = departments.filter { filter.departments.contains(it.first) }
            matchesText = { department, needle -> department.second.contains(needle) }
            adapter = { it.second ?: "-" }
            max = 0
            // Replaces only the department list of the stored filter.
            onSuccess = {
                setFilter(filter.copy(departments = chosen.map { it.first }))
            }
            startFrom(this@PersonnelFilterActivity)
        }
    }

    private fun clearDepartments() = setFilter(filter.copy(departments = listOf()))

    private fun setFilter(filter: PersonnelFilter) {
        this.filter = filter
        statusButtonGroup.chosen = filter.chosenStatuses
        roleButtonGroup.chosen = filter.chosenRoles
        // Department keys missing from the cached map are left out of the shown names but stay in
        // the filter.
        val departmentsNames = filter.departments.mapNotNull { userManager.departments.get(it) }
        findViewById<TextView>(R.id.departmentsTextView).setTextOrGone(departmentsNames.join(", "))
        findViewById<ImageView>(R.id.departmentsCrossOrArrowIcon).setImageResource(if (filter.departments.isEmpty()) R.drawable.icon_arrow_right else R.drawable.icon_close)
    }

    private fun returnFilter() {
        var statuses = statusButtonGroup.chosen.map { it as User.Operational.Status }
        var roles = roleButtonGroup.chosen.map { it as Role }

        // ON_INTERRUPTABLE_TASK is selected together with ON_TASK
        if (statuses.contains(onTask) && !statuses.contains(onInterruptableTask))
            statuses += onInterruptableTask
        if (!statuses.contains(onTask))
            statuses -= onInterruptableTask

        // SECURITY_COMPANY_MANAGER is selected together with MANAGER
        if (roles.contains(manager) && !roles.contains(securityCompanyManager))
            roles += securityCompanyManager
        if (!roles.contains(manager))
            roles -= securityCompanyManager


        // Departments come from the stored filter, which the picker and the clear action have
        // already updated.
        val filter = filter.copy(
            chosenStatuses = statuses,
            chosenRoles = roles
        )

        // The screen finishes before onSelect runs, so the callback executes while this activity
        // is closing.
        finish()

        val args = superBuilder as Builder
        args.onSelect(filter)
    }

    /**
     * Carries the starting filter and the callback that receives the edited one. The back button
     * finishes without calling onSelect.
     */
    class Builder : BuiltActivity.BuilderFor<PersonnelFilterActivity>(PersonnelFilterActivity::class.java) {
        var personnelFilter: PersonnelFilter? = null
        var onSelect: (PersonnelFilter) -> Unit = {}
    }

}
