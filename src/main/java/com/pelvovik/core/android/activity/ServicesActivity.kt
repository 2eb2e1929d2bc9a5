/*
 * Shows the user's list of services in a ListView. onCreate first fills `services` from the cached
 * user in PersistenceServices, then fetchServices asks for the profile over the network and
 * replaces the list when the request succeeds. The inner adapter reads the activity's `services`
 * field directly, so the activity and adapter share that state. The companion maps each service
 * value to a string resource for the row label.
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
import com.pelvovik.core.android.activity.DebugActivity.Companion.moanOnUnknown
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

class ServicesActivity : SRBaseActivity() {

    /**
     * This must be assigned before an adapter that reads it is attached. Otherwise getCount would
     * throw on an uninitialized property.
     */
    lateinit var services: List<User.Details.Service>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_services)
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        services = PersistenceServices.getInstance().user?.details?.services ?: emptyList()
        findViewById<ListView>(R.id.listView).adapter = ServicesAdapter()
        fetchServices()
    }

    private fun fetchServices() {
        // Only the success branch is handled, so a failed request leaves the cached list on
        // screen. A profile with null details also keeps the current list.
        NetworkServices.getInstance().usersAPI.getProfile().subscribeOnceUI {
            it.onSuccess { user ->
                services = user.details?.services ?: services
                (findViewById<ListView>(R.id.listView).adapter as ServicesAdapter).notifyDataSetChanged()
            }
        }
    }

    inner class ServicesAdapter : BaseAdapter() {

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // With an empty list, getCount returns 1, so position 0 is the only call and it gets
            // the no-items view.
            if (services.isEmpty())
                return StaticViewsAdapter.noItemsView(inflater, getString(R.string.no_services_allocated_title), parent)
            val view = inflater.inflate(R.layout.list_item_service, parent, false)
            // getItem gives null for a position outside the list, and then the bare inflated row
            // is returned with no content.
            val service = getItem(position) ?: return view
            DebugActivity.moanOnUnknown(service)
            // The icon is found by matching a StaticData service id against the enum value itself.
            // If nothing matches, null is passed to glideBind.
            view.findViewById<ImageView>(R.id.imageView).glideBind(StaticData.instance.services.find { it.id == service.name }?.icon)
            view.findViewById<TextView>(R.id.topTextView).text = getString(service.nameForService())
            return view
        }

        /**
         * getOrNull returns null for an out-of-range position instead of throwing.
         */
        override fun getItem(position: Int): User.Details.Service? = services.getOrNull(position)

        // An empty list still shows one placeholder row
        override fun getCount(): Int {
            if (services.isEmpty())
                return 1
            return services.size
        }

        /**
         * The id is just the position, so ids are not stable when the list is replaced.
         */
        override fun getItemId(position: Int): Long = position.toLong()
    }

    companion object {

        /**
         * The receiver is nullable. Null, and any value not listed, falls through to else, so null
         * gives R.string.service_other.
         */
        fun User.Details.Service?.nameForService(): Int = when(this) {

            User.Details.Service.EMERGENCY_ARMED -> R.string.service_emergency_armed
            User.Details.Service.CROWD_MANAGEMENT -> R.string.service_crowd_control
            User.Details.Service.EMERGENCY_STANDARD -> R.string.emergency_response_label

            User.Details.Service.PATROL_SINGLE_SITE -> R.string.service_patrol_single_site
            User.Details.Service.PATROL_MULTISITE -> R.string.service_patrol_multisite
            User.Details.Service.PATROL_CANINE -> R.string.service_patrol_canine
            User.Details.Service.PATROL_ARMED -> R.string.service_patrol_armed

            User.Details.Service.TRANSPORT_STANDARD -> R.string.service_transport_standard
            User.Details.Service.TRANSPORT_SECURE -> R.string.service_transport_secure
            User.Details.Service.TRANSPORT_PROTECTION -> R.string.service_transport_protection
            User.Details.Service.TRANSPORT_ARMED -> R.string.service_transport_armed
            User.Details.Service.TRANSPORT_UNMARKED -> R.string.service_transport_unmarked
            User.Details.Service.VISITOR_MANAGEMENT -> R.string.service_visitor_management

            User.Details.Service.CLEANING -> R.string.service_cleaning_general
            User.Details.Service.INSPECTION_GENERAL -> R.string.service_general_inspection
            User.Details.Service.MAINTENANCE -> R.string.service_general_maintenance

            // SECURITY reuses an event-type string instead of a service_ string.
            User.Details.Service.SECURITY -> R.string.event_type_security_enum

            else -> R.string.service_other
        }

    }
}
