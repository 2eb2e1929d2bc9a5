/*
 * Shows the current user's qualifications as a list, first from the locally persisted user and
 * then from the profile fetched over the network. The activity keeps the list in a field that the
 * inner adapter reads directly. The refresh therefore replaces that field and then asks the
 * attached adapter to redraw. An empty list is shown as a single placeholder row. A companion
 * helper maps an asset category to an icon, with a blank icon when nothing matches.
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
import androidx.annotation.DrawableRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.StaticViewsAdapter
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.toFormattedString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import java.util.Locale

class QualificationsActivity : SRBaseActivity() {

    /**
     * The adapter reads this on every call, so it must be assigned before the adapter is attached
     * in onCreate.
     */
    lateinit var qualifications: List<User.Details.Qualification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qualifications)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { onBackPressed() }

        val currentUser = PersistenceServices.getInstance().user

        // Falls back to an empty list when no user is stored or it has no qualifications, so the
        // placeholder row shows until the fetch returns.
        qualifications = currentUser?.details?.qualifications ?: listOf()
        findViewById<ListView>(R.id.listView).adapter = QualificationsAdapter()

        fetchQualifications()
    }

    private fun fetchQualifications() {
        NetworkServices.getInstance().usersAPI.getProfile().subscribeOnceUI {
            it.onSuccess {
                // If the fetched profile has no details or no qualifications, the list already on
                // screen is kept rather than cleared.
                qualifications = it.details?.qualifications ?: qualifications
                val listView = findViewById<ListView>(R.id.listView)
                (listView.adapter as QualificationsAdapter).notifyDataSetChanged()
            }
        }
    }

    companion object {
        @DrawableRes
        fun iconForCategory(category: Asset.Type.Category?): Int {
            // Branches are tried in order, so the vehicle-set check only applies to categories not
            // matched above; a null category falls through to the blank icon.
            return when(category) {
                Asset.Type.Category.CANINE -> R.drawable.ic_icon_dog
                Asset.Type.Category.FIREARM -> R.drawable.ic_icon_gun
                Asset.Type.Category.PHONE -> R.drawable.ic_icon_phone_number
                in Asset.Type.Category.vehicleCategories -> R.drawable.ic_icon_car
                Asset.Type.Category.TOOLS_EQUIPMENT -> R.drawable.ic_icon_tools
                Asset.Type.Category.CONSUMABLE -> R.drawable.ic_icon_consumables
                Asset.Type.Category.DISPOSABLE -> R.drawable.ic_icon_disposables
                Asset.Type.Category.RADIO -> R.drawable.ic_icon_radio
                Asset.Type.Category.PPE -> R.drawable.ic_icon_ppe
                else -> R.drawable.ic_icon_blank
            }
        }
    }

    inner class QualificationsAdapter : BaseAdapter() {
        /**
         * Inner class, so the adapter can read the activity's qualifications field and call
         * getString.
         */
        private val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        override fun getItem(position: Int): User.Details.Qualification?
                = qualifications.getOrNull(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int {
            // Reports one row when empty, to hold the placeholder: 0 qualifications gives 1, and 3
            // qualifications gives 3.
            return if (qualifications.isEmpty()) 1 else qualifications.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Must mirror the empty case in getCount, so the single row becomes the no-items view.
            if (qualifications.isEmpty()) {
                return StaticViewsAdapter.noItemsView(inflater, getString(R.string.label_no_qualification_allocated), parent)
            }
            // convertView is ignored, so every row is inflated afresh.
            val v = inflater.inflate(R.layout.list_item_qualification,
                    parent,
                    false)
            // getOrNull returns null for a position past the end of the list, and the row is then
            // returned unfilled.
            val qualification = getItem(position) ?: return v

            v.findViewById<ImageView>(R.id.imageView).apply {
                setImageResource(iconForCategory(qualification.category))
            }
            // A missing start date is shown as "-". A missing end date switches to the from-only
            // label below.
            val fromDate = qualification.validFrom?.toFormattedString("dd/MMM/yyyy", Locale.ENGLISH) ?: "-"
            val toDate = qualification.validTo?.toFormattedString("dd/MMM/yyyy", Locale.ENGLISH)
            v.findViewById<TextView>(R.id.topTextView).text = qualification.typeName
            val fromToText = if (toDate != null) {
                getString(R.string.label_valid_from_to, fromDate, toDate)
            } else {
                getString(R.string.label_valid_from, fromDate)
            }
            v.findViewById<TextView>(R.id.botTextView).text = fromToText

            return v
        }
    }
}
