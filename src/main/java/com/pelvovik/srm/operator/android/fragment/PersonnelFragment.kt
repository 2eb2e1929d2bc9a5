package com.pelvovik.srm.operator.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.activity.PersonnelDashboardsActivity
import com.pelvovik.core.android.fragment.ListFragment
import com.pelvovik.core.android.helper.PersonnelFilter
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.iconImageResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.srm.operator.android.R
import com.pelvovik.srm.operator.android.activity.PersonnelFilterActivity

/**
 * The personnel tab of the operator app: the company's users other than the current one,
 * available first, narrowed by the search text and by a [PersonnelFilter] chosen in
 * [PersonnelFilterActivity]. A tapped row opens that person's dashboards.
 */
class PersonnelFragment : ListFragment() {

    // Data...
    private val persistenceServices = PersistenceServices.getInstance()
    private val userManager = UserManager.getInstance()

    // UI...
    private lateinit var userAdapter: UserAdapter
    private var filter = PersonnelFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.personnel_label))
        // Nothing is created or downloaded from this list.
        setNavigationButtonVisibleOrGone(false)
        downloadButtonLayout.visibleOrGone(false)

        userAdapter = UserAdapter()
        setAdapter(userAdapter)

        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // Listen for when the data is updated..
        userManager.usersUpdated.subscribeUI { onUpdatedUsers() }.untilDestroy()
    }

    private fun onUpdatedUsers() {
        // Filter out our own user
        val currentUser = persistenceServices.user ?: return
        val allUsers = userManager.users.filter { it.general?.id != currentUser.general?.id }
        val search = this.search

        // Available users first, then those on a task, then everyone else.
        userAdapter.users = filter.filter(allUsers).filter { it.matches(search) }.sortedByDescending {
            when (it.operational?.status) {
                User.Operational.Status.AVAILABLE -> 1000
                User.Operational.Status.ON_INTERRUPTABLE_TASK, User.Operational.Status.ON_TASK -> 500
                else -> 0
            }
        }

        notifyDataSetChanged()
    }

    override fun filterChange() {
        PersonnelFilterActivity.Builder().apply {
            personnelFilter = filter
            // The filter is replaced only when the filter screen returns a selection, and the list
            // is rebuilt at once.
            onSelect = {
                filter = it
                onUpdatedUsers()
            }
        }.startFrom(this)
    }

    override fun getFilterCount(): Int = filter.count()

    override fun searchChange() = onUpdatedUsers()

    override fun freshDataNeeded() = userManager.refreshUsers()

    override fun itemClicked(item: Any?) {
        val user = item as? User ?: return
        PersonnelDashboardsActivity.Builder().apply { this.user = user }.startFrom(this)
    }

    private inner class UserAdapter : BaseAdapter() {

        var users: List<User> = listOf()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_personnel, parent, false)
            val user = getItem(position) ?: return view

            view.findViewById<TextView>(R.id.titleTextView).text = user.displayName()
            view.findViewById<TextView>(R.id.subtitleTextView).text = getString(user.statusStringResource())
            view.findViewById<ImageView>(R.id.statusImageView).setImageResource(user.statusImageResource())
            view.findViewById<ImageView>(R.id.imageView).glideBind(user.general?.photoUrl, activity)
            view.findViewById<ImageView>(R.id.iconImageView).setImageResource(user.iconImageResource())

            return view
        }

        override fun getItem(position: Int) = users.getOrNull(position)

        override fun getItemId(position: Int) = position.toLong()

        override fun getCount() = users.size
    }
}
