/*
 * Lists users other than the signed-in one, optionally fixed to a single role given at
 * construction, which also hides the filter controls. Update events from UserManager and search
 * changes call onUpdatedUsers. It drops the current user, applies the filter and the search, sorts
 * by operational status, and hands the result to the adapter. Tapping a user opens
 * PersonnelDashboardsActivity for that user. The class is open, and filter and onUpdatedUsers are
 * protected so subclasses can change the filter and rebuild the list.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PersonnelDashboardsActivity
import com.pelvovik.core.android.helper.AdapterOnAdapter
import com.pelvovik.core.android.helper.PersonnelFilter
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.iconImageResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.list_item_personnel.view.*

open class PersonnelFragment(val role: Role?) : ListFragment() {

    // Data...
    private val persistenceServices = PersistenceServices.getInstance()
    private val userManager = UserManager.getInstance()

    // UI...
    private lateinit var userAdapter: UserAdapter
    // Starts with the constructor role as the only chosen role, or with no chosen roles when role
    // is null.
    protected var filter = PersonnelFilter(chosenRoles = role?.let { listOf(it) } ?: listOf())

    // The adapter is set before the filter layout is looked up, and before the subscription, which
    // writes to the lateinit userAdapter.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.personnel_label))

        userAdapter = UserAdapter()
        setAdapter(userAdapter)
        // A fixed role hides the filter controls
        if (role != null) (twoAdapter as AdapterOnAdapter).topAdapter.run {
            (this as StaticViewsAdapter).views[0].findViewById<View>(R.id.filterLayout).visibleOrGone(false)
        }

        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // Listen for when the data is updated..
        userManager.usersUpdated.subscribeUI { onUpdatedUsers() }.untilDestroy()
    }

    protected fun onUpdatedUsers() {

        // Filter out our own user
        val currentUser = persistenceServices.user ?: return
        // Users are compared by general id. If the current user's general id is null, every user
        // whose general id is null is removed as well.
        val allUsers = userManager.users.filter { it.general?.id != currentUser.general?.id }

        // Filter using the current filter and let the adapter know about the new user list
        userAdapter.users = filter.filter(allUsers).filter { it.matches(search) }.sortedByDescending {
            when (it.operational?.status) {
                User.Operational.Status.AVAILABLE -> 1000
                User.Operational.Status.ON_INTERRUPTABLE_TASK, User.Operational.Status.ON_TASK -> 500
                else -> 0
            }
        }

        // Update the list
        notifyDataSetChanged()
    }

    override fun searchChange() = onUpdatedUsers()

    // Only asks UserManager to refresh; the list updates when usersUpdated fires.
    override fun freshDataNeeded() = userManager.refreshUsers()

    override fun itemClicked(item: Any?) {
        // Null items and items that are not User are ignored.
        val user = item as? User ?: return
        PersonnelDashboardsActivity.Builder().apply { this.user = user }.startFrom(this)
    }

    private inner class UserAdapter: BaseAdapter() {

        private val inflater = activity?.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var users: List<User> = listOf()

        /**
         * Inflates a new row on every call without reusing convertView, so each field below is set
         * from scratch.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // Grab the static data
            val view = inflater.inflate(R.layout.list_item_personnel, parent, false)

            // Cast to the user we know we have...
            val user = getItem(position) ?: return view
            val titleTextView = view.titleTextView
            val subtitleTextView = view.subtitleTextView
            val imageView = view.imageView
            val statusImageView = view.statusImageView
            val iconImageView = view.iconImageView

            // Update UI to match the data
            titleTextView.text = user.displayName()
            // Status text, status image and role icon all come from User extension functions.
            subtitleTextView.text = getString(user.statusStringResource())
            statusImageView.setImageResource(user.statusImageResource())
            imageView.glideBind(user.general?.photoUrl, activity = activity)
            iconImageView.setImageResource(user.iconImageResource())
            // The icon is made visible on every bound row.
            iconImageView.visibleOrGone(true)

            return view
        }

        /**
         * Returns null past the end of the list, so getView returns the bare inflated row.
         */
        override fun getItem(position: Int) = users.getOrNull(position)

        /**
         * Ids are positions, not user identities.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getCount() = users.size
    }
}
