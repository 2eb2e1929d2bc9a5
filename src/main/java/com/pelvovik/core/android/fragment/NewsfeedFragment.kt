/*
 * Shows a paged list of events held by NewsManager.getInstance(), and refreshes the adapter
 * whenever the manager signals that its events changed. Resuming, changing the search text or
 * applying a new filter each restart from the first page, while the base list's call for more data
 * fetches the next page. The current filter, search text and region are combined into a download
 * request, and the returned URL is opened in an external viewer. Each row is built by an inner
 * adapter that checks the user's login state and edit rights for that row.
 */
package com.pelvovik.core.android.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.EventActivity
import com.pelvovik.core.android.activity.EventFilterActivity
import com.pelvovik.core.android.helper.Rater
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.NewsManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import kotlinx.android.synthetic.main.list_item_event.view.*

import java.util.TimeZone

class NewsfeedFragment : ListFragment() {
    private val newsManager = NewsManager.getInstance()
    private lateinit var newsAdapter: NewsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.newsfeed_action))
        // The adapter starts with whatever events the manager already holds, and later updates
        // replace that list through onUpdatedEvents.
        newsAdapter = NewsAdapter(newsManager.events)
        setAdapter(newsAdapter)
        // onUpdatedEvents writes to newsAdapter, so this subscription is made only after the
        // adapter has been assigned.
        newsManager.eventsUpdated.subscribeUI { onUpdatedEvents() }.untilDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The download button's visibility is set only for the TASKER app, where it shows for
        // logged-in users; in other apps this method leaves it untouched.
        if (BaseApplication.instance.app == App.TASKER) {
            downloadButtonLayout.visibleOrGone(
                PersistenceServices.getInstance().isLoggedIn
            )
        }
        val navButton = requireView().findViewById<ImageButton>(R.id.navButton)
        navButton.setOnClickListener { activity?.let { BaseApplication.instance.launchIncidentReportActivity(it) } }
        // The TASKER app always shows the button, while other apps show it only when the user's
        // general settings carry a region id.
        navButton.visibleOrGone(BaseApplication.instance.app == App.TASKER
                || PersistenceServices.getInstance().user?.general?.regionId != null
        )
        // Every resume reloads from the first page, so changes made in other screens appear on
        // return.
        freshDataNeeded()
    }

    override fun onDownload() {
        val filter = newsManager.currentFilter
        // The user's own region takes priority, and the globally selected region is the fallback;
        // if both are missing, regionId is sent as null.
        val regionId = PersistenceServices.getInstance().userRegionId
            ?: RegionManager.getInstance().region?.id
        val userId = PersistenceServices.getInstance().userId
        // Each filter flag decides whether the user id is sent. For example, createdBy true with
        // assignedTo false sends the id only as creatorId.
        val createdBy = if (filter.createdBy) userId else null
        val assignedTo = if (filter.assignedTo) userId else null
        NetworkServices.getInstance().eventsAPI.getAllDownloadUrl(
            regionId = regionId,
            search = search,
            fromDate = filter.fromDate?.toQueryString(),
            toDate = filter.toDate?.toQueryString(),
            categories = filter.chosenCategories,
            timezone = TimeZone.getDefault().id,
            creatorId = createdBy,
            assigneeId = assignedTo
        ).subscribeOnceUI {
            // The response URL opens in whatever app handles ACTION_VIEW for it.
            it.onSuccess { downloadUrlResponse ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrlResponse.url))
                startActivity(intent)
            }
            it.onError { showSnackBar(getString(R.string.could_not_download_label)) }
        }
    }

    override fun filterChange() {
        EventFilterActivity.Builder().apply {
            eventFilter = newsManager.currentFilter
            // The chosen filter is stored before the reload so that the first-page request uses
            // it.
            onSelect = { newsFilter ->
                newsManager.currentFilter = newsFilter
                freshDataNeeded()
            }
        }.startFrom(this)
    }

    override fun searchChange() {
        // search is the text held by the base list; it is copied to the manager before requesting
        // the first page.
        newsManager.currentSearch = search
        freshDataNeeded()
    }

    override fun freshDataNeeded() {
        newsManager.requestFirstPage()
    }

    override fun moreDataNeeded() {
        newsManager.requestNextPage()
    }

    override fun describeData(): String {
        val eventCount = newsManager.events.size
        val available = newsManager.available
        val filterCount = newsManager.currentFilter.count()
        // The filter count picks the message family, and the event count picks empty or fetched.
        // For example, 2 filters with 5 of 40 events gives the matching message with 5, 40 and 2;
        // 0 filters with 0 events gives the plain no-result text.
        return if (filterCount > 0) {
            if (eventCount == 0) {
                getString(R.string.description_no_matching_filters, filterCount.toString())
            } else {
                getString(
                    R.string.description_fetched_matching_filters,
                    eventCount.toString(), available.toString(), filterCount.toString()
                )
            }
        } else {
            if (eventCount == 0) {
                getString(R.string.description_no_result)
            } else {
                getString(
                    R.string.description_fetched_results,
                    eventCount.toString(), available.toString()
                )
            }
        }
    }

    override fun getFilterCount(): Int {
        return newsManager.currentFilter.count()
    }

    private fun onUpdatedEvents() {
        // The adapter keeps its own reference, so it must be swapped to the manager's current list
        // before notifying.
        newsAdapter.events = newsManager.events
        notifyDataSetChanged()
    }

    override fun itemClicked(item: Any?) {
        // Items that are not events are ignored, but an event without a general id throws.
        val event = item as? Event ?: return
        val eventId = event.general?.id
            ?: throw Exception("Tried to display an event with no ID.")
        EventActivity.Builder(eventId).startFrom(this)
    }

    private inner class NewsAdapter(eventsArg: List<Event>) : BaseAdapter() {
        var events: List<Event> = eventsArg
        /**
         * The inflater is looked up once, when the adapter is created from the current activity.
         */
        val inflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getView(position: Int, recycled: View?, container: ViewGroup?): View {
            // A recycled row is reused, so every field bound below must be set on each call to
            // clear values left by the previous item.
            val convertView: View = recycled ?: inflater.inflate(R.layout.list_item_event, container, false)

            // A position outside the list returns the row without binding it.
            val item = getItem(position) ?: return convertView
            val general = item.general ?: throw Exception("Cannot show event item without general.")
            // When locations is null or empty, one Location built from the fallback address string
            // is used instead.
            val location = item.locations.let { if (!it.isNullOrEmpty()) it else listOf(Location(getString(R.string.address_fallback))) }.firstOrNull()
                ?: throw Exception("Event item has no locations.")

            val isNewsItem = general.isNewsItem

            // When the user cannot edit, the edit icon is both disabled and hidden.
            val canEdit = item.canEditWith(BaseApplication.instance.app, PersistenceServices.getInstance().user)
            convertView.editImageView.isEnabled = canEdit
            convertView.editImageView.visibleOrGone(canEdit)

            Rater.setCredibility(viewGroup = convertView.credibilityBar as ViewGroup, credibility = general.credibility)

            general.thumbnail.let {
                convertView.thumbnailImageView.glideBind(it, null, R.drawable.placeholder_image)
            }

            // Logged-out users see the image embedded in the first media item instead
            if (!PersistenceServices.getInstance().isLoggedIn) {
                // This runs after glideBind, so for logged-out users a decoded image from the
                // first media item overrides the thumbnail. Only an IMAGE item with base64 data
                // that decodes is used.
                item.details?.media?.firstOrNull()?.let { mediaItem ->
                    if (mediaItem.mediaType == Event.Details.MediaItem.Type.IMAGE) {
                        mediaItem.base64?.base64ToByteArray()?.let { byteArray ->
                            convertView.thumbnailImageView.load(byteArray)
                        }
                    }
                }
            }

            convertView.mediaIconImageView.setImageResource(if (isNewsItem) R.drawable.icon_news else R.drawable.ic_icon_incident)

            convertView.categoryTextView.text = general.type
            convertView.titleTextView.text = general.title
            convertView.statusTextView.text = item.statusDateString()
            convertView.addressTextView.text = location.addressOrLatLng()
            // The listener captures this row's item, so it is reassigned on each bind.
            convertView.mapImageView.setOnClickListener { BaseApplication.instance.showItemOnMap(item) }
            return convertView
        }

        override fun getItem(position: Int): Event? {
            return events.getOrNull(position)
        }

        override fun getCount(): Int {
            return events.size
        }

        override fun getItemId(position: Int): Long {
            // Ids are only positions, so they change whenever the list is replaced.
            return position.toLong()
        }
    }
}
