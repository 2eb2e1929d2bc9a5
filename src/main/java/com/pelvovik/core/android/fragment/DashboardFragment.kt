/*
 * Shows a list of dashboard tiles, one for each dashboard type in the current security company's
 * services, and opens a personnel or calendar screen when a tile is tapped. The list is re-read
 * from RegionManager when the view is created, on resume, on each securityCompanyUpdated event and
 * on pull-to-refresh. Binding a tile sends a request covering today to the patrol, tasks or users
 * API, chosen by the tile's type. When that single response arrives on the UI thread, it fills the
 * tile's description with a count, or with per-role available and unavailable totals for
 * personnel.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.CalendarActivity
import com.pelvovik.core.android.activity.PersonnelActivity
import com.pelvovik.core.android.model.entity.DashboardType
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.dashboardServices
import com.pelvovik.core.android.model.extensions.imageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import kotlinx.android.synthetic.main.fragment_dashboard.*
import kotlinx.android.synthetic.main.list_item_dashboard.view.*

import java.util.Date

class DashboardFragment : SRBaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // dashboardServices() is called on a possibly null services list, so the adapter gets a
        // list even when no security company is set.
        recyclerView.adapter = DashboardAdapter(RegionManager.getInstance().securityCompany?.services.dashboardServices())
        recyclerView.layoutManager = LinearLayoutManager(context)

        // untilDestroy ends this subscription when the fragment is destroyed, so later company
        // updates do not touch a dead view.
        RegionManager.getInstance().securityCompanyUpdated.subscribeUI {
            refreshServices()
        }.untilDestroy()

        pullToRefresh.setOnRefreshListener {
            refreshServices()
            // The spinner is cleared at once because refreshServices only rebinds the tiles; the
            // network requests it triggers never report back to the spinner.
            pullToRefresh.isRefreshing = false
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the services on every return to the foreground, so tiles and counts are current
        // after the personnel or calendar screen closes.
        refreshServices()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    /**
     * Relies on onViewCreated having set a DashboardAdapter. notifyDataSetChanged rebinds every
     * visible tile, and each bind sends its network request again.
     */
    private fun refreshServices() {
        (recyclerView.adapter as DashboardAdapter).apply {
            services = RegionManager.getInstance().securityCompany?.services.dashboardServices()
            notifyDataSetChanged()
        }
    }

    private inner class DashboardAdapter(var services: List<DashboardType>) : RecyclerView.Adapter<DashboardAdapter.DashboardTypeViewHolder>() {

        inner class DashboardTypeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(dashboard: DashboardType) {
                view.setOnClickListener {
                    if (dashboard == DashboardType.PERSONNEL) {
                        PersonnelActivity.Builder().startFrom(this@DashboardFragment)
                    } else {
                        // The tapped type is handed to the calendar screen, so one activity serves
                        // every type except personnel.
                        CalendarActivity.Builder().apply { setDashboard(dashboard) }.startFrom(this@DashboardFragment)
                    }
                }

                view.lblTitle.text = getString(dashboard.stringResource())
                view.iconImageView.setImageResource(dashboard.imageResource())

                if (dashboard == DashboardType.SITE_PATROL) {
                    // Both range bounds are built from the current date, and the second is shifted
                    // by a day through addDay. takeIf { isAdded } drops the result if the fragment
                    // was detached before the response arrived, because getString needs an
                    // attached fragment.
                    NetworkServices.getInstance().patrolAPI.getDashboard(Date().toQueryString(), Date().toQueryString(addDay = true))
                            .subscribeOnceUI { it.onSuccess { res ->
                                res.data?.dashboardItems?.takeIf { isAdded }?.let { dashboardItems ->
                                    if (dashboardItems.isEmpty()) {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.nothing_scheduled_today)
                                    } else {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.patrol_dashboard_description, dashboardItems.count())
                                    }
                                }
                            }}
                }

                if (dashboard == DashboardType.CLEANING || dashboard == DashboardType.MAINTENANCE || dashboard == DashboardType.SECURITY) {
                    // The tasks endpoint is shared by the three task types, and the enum name
                    // tells the server which one to count.
                    NetworkServices.getInstance().tasksAPI.getDashboard(dashboard.name, Date().toQueryString(), Date().toQueryString(addDay = true))
                            .subscribeOnceUI { it.onSuccess { res ->
                                res.data?.dashboardItems?.let { dashboardItems ->
                                    if (dashboardItems.isEmpty()) {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.nothing_scheduled_today)
                                    } else if (dashboard == DashboardType.CLEANING) {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.cleaning_tasks_dashboard_description, dashboardItems.count())
                                    } else if (dashboard == DashboardType.MAINTENANCE) {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.maintenance_tasks_dashboard_description, dashboardItems.count())
                                    } else {
                                        view.lblDescription.text = this@DashboardFragment.getString(R.string.security_tasks_dashboard_description, dashboardItems.count())
                                    }
                                }
                            }}
                }

                if (dashboard == DashboardType.PERSONNEL) {
                    NetworkServices.getInstance().usersAPI.getDashboard(Date().toQueryString(), Date().toQueryString(addDay = true))
                            .subscribeOnceUI {it.onSuccess { res ->
                                res.data?.dashboardItems?.let { dashboardItems ->
                                    // Per role: users that are unavailable or not logged in vs. users that are available
                                    val userDict = mutableMapOf<Role, Int>()
                                    // userDict totals unavailable or not-logged-in users per role,
                                    // and availableUserDict totals every other known status. Both
                                    // are insertion-ordered, which fixes the order of the lines
                                    // shown.
                                    val availableUserDict = mutableMapOf<Role, Int>()
                                    dashboardItems.forEach {
                                        // Items without a role or status are skipped rather than
                                        // counted.
                                        val role = it.role ?: return@forEach
                                        val status = it.status ?: return@forEach
                                        when (status) {
                                            User.Operational.Status.UNKNOWN -> return@forEach
                                            User.Operational.Status.UNAVAILABLE, User.Operational.Status.NOT_LOGGED_IN -> {
                                                // Adds the item's count to the role's running total,
                                                // and a missing count adds 0. For example,
                                                // unavailable items of 2 and 3 for one role give 5.
                                                userDict[role] = userDict[role]?.plus(it.count ?: 0) ?: it.count ?: 0
                                            }
                                            else -> {
                                                availableUserDict[role] = availableUserDict[role]?.plus(it.count ?: 0) ?: it.count ?: 0
                                            }
                                        }
                                    }
                                    // Seeds every role with 0 available, so a role that has only
                                    // unavailable users still gets a line. Roles not seen in the
                                    // response go after the ones that were, in Role.values()
                                    // order.
                                    Role.values().forEach { role ->
                                        if (availableUserDict[role] == null) {
                                            availableUserDict[role] = 0
                                        }
                                    }
                                    // Roles whose label resource is role_unknown are never shown.
                                    val availableRoles = availableUserDict.keys.filter { it.stringResource() != R.string.role_unknown }
                                    val rolesToShow = availableRoles.filter { role ->
                                        val availableCount = availableUserDict[role]
                                        // A role is shown if it has any available users or any
                                        // unavailable entry, even one with a count of 0. A role
                                        // with 0 available users and no unavailable entry is
                                        // hidden.
                                        val shouldShow = availableCount != 0 || userDict[role] != null
                                        return@filter shouldShow
                                    }
                                    // The text starts with a line break and adds one line per role
                                    // as label, available/unavailable, for example "Guard 3/1".
                                    var description = "\n"
                                    rolesToShow.forEach { role ->
                                        description += "${this@DashboardFragment.getString(role.stringResource())} ${availableUserDict[role] ?: 0}/${userDict[role] ?: 0}\n"
                                    }
                                    view.lblDescription.text = description
                                }
                            }}
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardTypeViewHolder {
            // The tile layout is inflated without attaching it to the parent, so the RecyclerView
            // can add it itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_dashboard, parent, false)
            return DashboardTypeViewHolder(view)
        }

        override fun onBindViewHolder(holder: DashboardTypeViewHolder, position: Int) {
            // Each bind takes the type at the holder's position from the current services list,
            // which refreshServices may have replaced.
            holder.bind(services[position])
        }

        override fun getItemCount(): Int {
            // The tile count follows whichever services list was last assigned, so it must match
            // the list notifyDataSetChanged reports.
            return services.count()
        }

    }

}
