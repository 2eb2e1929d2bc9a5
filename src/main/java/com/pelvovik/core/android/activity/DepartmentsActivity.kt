/*
 * Shows the user's department ids as names in a ListView. The list starts from the persisted user
 * and is replaced once the profile request succeeds, after which the adapter is told to redraw.
 * The inner adapter reads the activity's departments field directly and looks up names in
 * UserManager's departments map. An empty list shows a single placeholder row.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class DepartmentsActivity : SRBaseActivity() {
    /**
     * This must be set before the adapter is attached, because getCount and getView read it.
     */
    lateinit var departments: List<String>
    inner class DepartmentsAdapter : BaseAdapter() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            if (departments.isEmpty())
                // Position 0 is the only row here, because getCount returns 1 for an empty list.
                return StaticViewsAdapter.noItemsView(inflater, getString(R.string.unset_string_label), parent)

            val view = inflater.inflate(R.layout.list_item_department, parent, false)

            // A null item only occurs for a position past the end of the list; the view is then
            // returned with its name unset.
            val departmentId = getItem(position) ?: return view
            // An id that is missing from UserManager's map gives a null name, so the row shows
            // empty text.
            view.findViewById<TextView>(R.id.nameTextView).text = UserManager.getInstance().departments.getOrDefault(departmentId, null)

            return view
        }

        override fun getItem(position: Int): String? {
            return departments.getOrNull(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // With no departments a single placeholder row is shown
        override fun getCount(): Int {
            return if (departments.isEmpty()) 1 else departments.size
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_departments)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        val user = PersistenceServices.getInstance().user

        // With no stored user, the list starts empty and shows the placeholder.
        departments = user?.general?.departmentIds ?: emptyList()

        findViewById<ListView>(R.id.listView).adapter = DepartmentsAdapter()

        fetchDepartments()
    }

    private fun fetchDepartments() {
        NetworkServices.getInstance().usersAPI.getProfile().subscribeOnceUI {
            it.onSuccess {
                // A profile with no general section or no ids keeps the current list; a failed
                // request changes nothing.
                departments = it.general?.departmentIds ?: this.departments

                val adapter = findViewById<ListView>(R.id.listView).adapter as DepartmentsAdapter
                // notifyDataSetChanged makes the ListView read getCount and getView again for the
                // new list.
                adapter.notifyDataSetChanged()
            }
        }
    }
}
