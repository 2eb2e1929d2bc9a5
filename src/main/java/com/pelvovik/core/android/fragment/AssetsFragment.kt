/*
 * Shows a paged list of assets, taken either from the user's own assets held by the asset manager
 * or from filtered, searched pages of the network assets API. A PagedLoader asks for each page
 * through getPageWithMeta and hands back the list gathered so far through onItemsUpdated. That
 * callback replaces the assets field and the available total, then redraws the list on the UI
 * thread. A filter or search change updates the returning badge and reloads from the first page,
 * and resuming does the same reload. The inner adapter draws rows straight from the assets field,
 * so that one field drives both the row count and the rendering.
 */
package com.pelvovik.core.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.AssetActivity
import com.pelvovik.core.android.activity.AssetFilterActivity
import com.pelvovik.core.android.helper.AssetFilter
import com.pelvovik.core.android.helper.Badger
import com.pelvovik.core.android.helper.PagedLoader
import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.extensions.categoryImageResource
import com.pelvovik.core.android.model.extensions.describe
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.extensions.statusStringResource
import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.service.AssetManager
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Observable
import kotlin.collections.getOrNull

class AssetsFragment : ListFragment() {

    var justMine: Boolean = false

    private val assetManager: AssetManager = AssetManager.instance

    var assets: List<Asset> = listOf()
        private set

    /**
     * The loader is seeded with the initial empty list, because assets has not yet been assigned
     * when the fragment is constructed.
     */
    private val pagedLoader: PagedLoader<Asset> = PagedLoader<Asset>(assets).apply {
        // An offset of 0 means a restart, so the shown list and total are cleared first and do not
        // linger from the previous query. Search, categories and statuses are read at request
        // time, so a changed filter takes effect on the next first-page request.
        getPageWithMeta = { offset, limit ->
            if (offset == 0) {
                assets = emptyList()
                availableAssets = 0
            }

            val search = search
            val categories = filter.chosenCategories.map { it.name }
            val statuses = filter.chosenStatuses.map { it.name }

            if (justMine) {
                // Own assets are paged locally from the asset manager's list
                Observable.create { emitter ->
                    emitter.onNext(
                        Result.Success(
                            APIData(
                                assetManager.getAssets(justMine).drop(offset).take(limit),
                                APIData.Meta(offset, limit, assetManager.getAssets(justMine).size)
                            )
                        )
                    )
                    // Emits a single result and completes. For example, with 45 own assets, offset
                    // 40 and limit 20, the drop and take yield 5 items and the meta reports a
                    // total of 45.
                    emitter.onComplete()
                }
            } else {
                // The remote query passes the chosen category and status names and the search
                // text, sorted by current status in descending order.
                NetworkServices.getInstance().assetsAPI.getAssets(
                    null,
                    categories,
                    null,
                    null,
                    "currentStatus:desc",
                    search,
                    statuses,
                    offset,
                    limit
                )
            }
        }

        // The loader hands over the whole list so far and the total it was told, which replace
        // what the fragment showed.
        onItemsUpdated = {
            assets = it
            availableAssets = available
            activity?.runOnUiThread {
                // The redraw is posted to the UI thread. If the fragment has no activity, the
                // fields are still updated but no redraw happens.
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Assigned in onViewCreated; reading it before then throws.
     */
    private lateinit var assetAdapter: AssetAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.assets_label))
        // The adapter is created only once the view exists, because its inflater is read from the
        // activity when the adapter is constructed.
        assetAdapter = AssetAdapter().also { setAdapter(it) }
    }

    private var filter: AssetFilter = AssetFilter()
    /**
     * Total count reported by the loader's last update, reset to 0 whenever the first page is
     * requested.
     */
    private var availableAssets: Int = 0

    /**
     * When a filter is chosen, it replaces the stored one before the reload, so the reload's page
     * request reads the new choice.
     */
    override fun filterChange() {
        AssetFilterActivity.Builder().apply {
            assetFilter = filter
            onSelect = { updatedFilter ->
                filter = updatedFilter
                onUpdatedAssets()
            }
        }.startFrom(this)
    }

    override fun searchChange() {
        onUpdatedAssets()
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads from the first page, for both own and remote assets.
        pagedLoader.requestFirstPage()
        if (justMine) {
            // Once the manager reports new data, the list is paged again from the start so it
            // reflects the refreshed assets; it listens before asking, so a quick answer is not missed.
            assetManager.assetsUpdated.subscribeOnceUI {
                pagedLoader.requestFirstPage()
            }
            assetManager.refreshMyAssets()
        }
    }

    override fun freshDataNeeded() {
        pagedLoader.requestFirstPage()
    }

    override fun moreDataNeeded() {
        pagedLoader.requestNextPage()
    }

    override fun itemClicked(item: Any?) {
        // Items that are not assets, or assets without an id, are ignored.
        val asset = item as? Asset ?: return
        val id = asset.id ?: return
        AssetActivity.Builder(id, justMine).startFrom(this)
    }

    private fun onUpdatedAssets() {
        updateBadge()
        freshDataNeeded()
    }

    /**
     * With 2 active filters and 15 results, the first case applies. With 2 filters and 0 results,
     * the second applies. With no filters, the choice depends only on whether any results were
     * reported.
     */
    override fun describeData(): String {
        filter.count().let { count ->
            return when {
                count > 0 && availableAssets > 0 -> getString(
                    R.string.description_show_matching_filters,
                    availableAssets.toString(),
                    count.toString()
                )
                count > 0 -> getString(R.string.description_no_matching_filters, count.toString())
                availableAssets > 0 -> getString(R.string.description_show_result, availableAssets.toString())
                else -> getString(R.string.description_no_result)
            }
        }
    }

    override fun getFilterCount(): Int {
        return filter.count()
    }

    private fun updateBadge() {
        // Counts only the assets already loaded, which is all pages fetched so far rather than the
        // full total. It runs before the reload, so it reflects the list as it stood before the
        // change.
        val returnCount = assets.count { asset ->
            asset.currentStatus == Asset.Status.RETURNING
        }
        (activity as? Badger)?.setBadge(this, returnCount)
    }

    private inner class AssetAdapter : BaseAdapter() {

        /**
         * Cast as non-null, so constructing the adapter without an activity throws.
         */
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int) = assets.getOrNull(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = assets.count()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_object, parent, false)
            }

            // A position past the end of the list gets the inflated or recycled view without
            // filling it in.
            val item = getItem(position) ?: return view!!
            val statusString = getString(item.statusStringResource())

            // The operator app shows the assignee's name with a pipe prefix. Other apps show the
            // handover label only when the type requires handover and the asset is not already
            // returning. Otherwise the second part is empty.
            val secondLine: String = if (BaseApplication.instance.app == App.OPERATOR) {
                item.currentAssignee?.displayName()?.let { "| $it" } ?: ""
            } else {
                val isReturning = item.currentStatus == Asset.Status.RETURNING
                if (item.type?.handoverRequired == true && !isReturning) {
                    getString(R.string.handover_required_with_pipe_label)
                } else ""
            }

            view.findViewById<TextView>(R.id.titleTextView).text = item.describe()
            view.findViewById<TextView>(R.id.subtitleTextView).text = getString(
                R.string.space_seperated_values_label,
                statusString,
                secondLine
            )

            val imageView = view.findViewById<CircleImageView>(R.id.imageView)
            imageView.glideBind(item.imageUrl, activity, R.drawable.placeholder_image)

            val status = view.findViewById<ImageView>(R.id.statusImageView)
            status.setImageResource(item.statusImageResource())

            val icon = view.findViewById<ImageView>(R.id.iconImageView)
            icon.setImageResource(item.categoryImageResource())

            val map = view.findViewById<ImageView>(R.id.mapImageView)
            // The map icon is always hidden in this list.
            map.visibleOrGone(false)

            return view
        }
    }
}
