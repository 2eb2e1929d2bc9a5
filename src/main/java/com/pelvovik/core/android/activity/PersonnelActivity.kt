/*
 * Shows one row per role with that role's personnel counts by status for the current period.
 * onCreate sets up an empty PersonnelAdapter and the pull-to-refresh control, then calls
 * fetchPersonnel. On success, fetchPersonnel groups the dashboard items into a
 * role-to-status-to-count map, fills in missing statuses with zero and swaps the map into the
 * adapter. The adapter finds each row's role by its position in that map, so the map's order is
 * the row order. The refresh indicator is cleared on both success and error.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PersonnelFragment
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.iconImageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import kotlinx.android.synthetic.main.activity_personnel.*
import kotlinx.android.synthetic.main.list_item_personnel_dashboard.view.*

import java.util.Date

class PersonnelActivity : BuiltActivity() {

    class Builder : BuilderFor<PersonnelActivity>(PersonnelActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_personnel)

        /**
         * The adapter starts with an empty map, so no rows are shown until the first fetch
         * succeeds.
         */
        recyclerView.adapter = PersonnelAdapter(emptyMap())
        recyclerView.layoutManager = LinearLayoutManager(this)
        backButton.setOnClickListener { onBackPressed() }

        /**
         * The indicator is switched on before the first load so the initial fetch shows progress
         * like a manual refresh does.
         */
        pullToRefresh.isRefreshing = true
        pullToRefresh.setOnRefreshListener { fetchPersonnel() }

        fetchPersonnel()
    }

    private fun fetchPersonnel() {
        // Both bounds come from the current time, one as the start and one with addDay = true, so the
        // query covers a single period that includes now.
        NetworkServices.getInstance().usersAPI.getDashboard(
            Date().toQueryString(),
            Date().toQueryString(addDay = true)
        ).subscribeOnceUI {
            // If data or dashboardItems is null, only the indicator stops, and the adapter keeps
            // whatever rows it already had.
            it.onSuccess { res ->
                pullToRefresh.isRefreshing = false
                res.data?.dashboardItems?.let {
                    // The map keeps insertion order, so roles appear in the order each one first
                    // occurs in dashboardItems, and that becomes the row order.
                    val roles =
                        it.fold(mutableMapOf<Role, MutableMap<User.Operational.Status, Int>>()) { acc, value ->
                            val role = value.role!!
                            val roleMap = acc[role] ?: mutableMapOf<User.Operational.Status, Int>().also {
                                acc[role] = it
                            }
                            val status = value.status!!
                            // Items that repeat a role and status are summed: counts 2 and 4 for
                            // the same pair give 6.
                            var amount = (roleMap[status] ?: 0)
                            amount += value.count!!
                            roleMap[status] = amount
                            acc
                        }
                    // Every role gets an entry for each status, defaulting to zero
                    for (role in roles.keys) {
                        for (status in User.Operational.Status.values()) {
                            with (roles[role]!!) {
                                if (!containsKey(status)) {
                                    put(status, 0)
                                }
                            }
                        }
                    }
                    (recyclerView.adapter as PersonnelAdapter).roles = roles.toMap()
                    (recyclerView.adapter as PersonnelAdapter).notifyDataSetChanged()
                }
            }
            // On error, only the indicator is cleared, and the previously shown rows stay.
            it.onError {
                pullToRefresh.isRefreshing = false
            }
        }
    }

    inner class PersonnelAdapter(
        var roles: Map<Role, Map<User.Operational.Status, Int>>
    ) : RecyclerView.Adapter<PersonnelAdapter.PersonnelViewHolder>() {

        inner class PersonnelViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(role: Role, data: Map<User.Operational.Status, Int>) {
                view.iv_roll.setImageResource(role.iconImageResource())
                view.tv_role.text = getString(role.stringResource())
                // The total sums every status, including UNKNOWN, but the chart gets the map
                // without UNKNOWN. A role with 3 in one status and 2 in UNKNOWN shows 5 here,
                // while the chart receives only the 3.
                view.tv_count.text = data.values.sum().toString()
                view.personnel_dashboard.setData(
                    data
                        .filter { (k, _) -> k != User.Operational.Status.UNKNOWN }
                )
                // Tapping a row opens PersonnelFragment for that row's role through
                // Fragtivity.with.
                view.setOnClickListener { Fragtivity.with(this@PersonnelActivity, PersonnelFragment(role)) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonnelViewHolder {
            return PersonnelViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.list_item_personnel_dashboard,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: PersonnelViewHolder, position: Int) {
            // Rows are found by position in the roles key order. This has to match the order
            // getItemCount counts over.
            val role = roles.keys.toList()[position]
            // The key comes from the same map, so this lookup always finds a value.
            val data = roles[role]!!
            holder.bind(role, data)
        }

        override fun getItemCount(): Int = roles.size
    }
}
