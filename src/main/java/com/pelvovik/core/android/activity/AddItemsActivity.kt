/*
 * Shows an editable list screen whose behaviour comes entirely from a Builder that onCreate reads
 * from superBuilder. The builder's items fill a GenericListAdapter, and row taps, the add button
 * and the save button are routed to the builder's callbacks. Those callbacks receive the activity
 * itself so they can call addItem, replaceItem or deleteItem; each of these rebuilds the adapter's
 * list and refreshes it. Deletions are also collected so the save callback gets both the remaining
 * and the removed items, and companion factories return Builders preset for particular item types.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.View
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.util.addOrReplace
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_add_item.*

class AddItemsActivity<T>: BuiltActivity() {

    // Configuration handed to the activity through superBuilder; every callback has a no-op
    // default, so a factory sets only the ones its screen needs.
    class Builder<T>(
        var items: List<T>
    ): BuiltActivity.BuilderFor<AddItemsActivity<T>>(AddItemsActivity::class.java) {
        var onSave: (items: List<T>, deletedItems: List<T>) -> Unit = { _, _ -> }
        var onResume: () -> Unit = {}
        /**
         * Receives an item count; onCreate uses it only to enable the add button, and only with
         * the size of the initial list.
         */
        var isSaveEnable: (Int) -> Boolean = { true }
        var layoutResId: Int = R.layout.list_item_generic_full
        var titleResId: Int = R.string.add_item_default_title_add_item
        var showAddButton: Boolean = true
        var addLabelResId : Int = R.string.add_item_default_title_add_new_item
        var onEdit: (item: T, activity: AddItemsActivity<T>) -> Unit = { _, _ -> }
        var onAdd: (activity: AddItemsActivity<T>, items: List<T>) -> Unit = { _, _ -> }
        /**
         * Fills a row view for an item; the view it returns is the one the list shows.
         */
        var adapter: (item: T, view: View, adapter: GenericListAdapter<T>, activity: AddItemsActivity<T>) -> View = { _, view, _, _ -> view }
    }

    private lateinit var itemAdapter: GenericListAdapter<T>
    private lateinit var builder: Builder<T>
    // Starts empty and grows only through deleteItem.
    private var deletedItems = emptyList<T>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_item)
        // The builder must be a Builder with the same T; the cast is unchecked, so a mismatch only
        // fails later when items are used.
        builder = superBuilder as Builder<T>

        // The adapter starts empty; the decorator must be in place before the real items are
        // assigned.
        itemAdapter = GenericListAdapter(this, emptyList<T>(), builder.layoutResId)
            .also { adapter ->
                adapter.decorator = { item, view ->
                    view.setOnClickListener {
                        // Captures the row's item, so editing always refers to the item bound when
                        // the view was decorated.
                        builder.onEdit.invoke(item, this)
                    }
                    builder.adapter.invoke(item, view, adapter, this)
                }
            }

        // Passes the whole current list, so onAdd can check it, for example for duplicates, before
        // calling addItem.
        itemAdapter.items = builder.items
        itemListLayout.adapter = itemAdapter
        addButton.visibleOrGone(builder.showAddButton)
        addButton.isEnabled = builder.isSaveEnable.invoke(itemAdapter.count)
        addButton.text = getString(builder.addLabelResId)

        addButton.setOnClickListener {
            builder.onAdd.invoke(this, itemAdapter.items)
        }

        backButton.setOnClickListener {
            onBackPressed()
        }
        navTextView.text = getString(builder.titleResId)

        saveButton.setOnClickListener {
            // finish() only schedules closing, so the callback below still runs with the current
            // items and deletions.
            finish()
            builder.onSave.invoke(itemAdapter.items, deletedItems)
        }
    }

    override fun onResume() {
        super.onResume()
        // The builder is read again on every resume, then the resume callback runs, for example to
        // refresh the list after an edit screen returns.
        builder = superBuilder as Builder<T>
        builder.onResume.invoke()
    }

    fun addItem(item: T) {
        // Appends without checking for duplicates.
        itemAdapter.items += item
        itemAdapter.notifyDataSetChanged()
    }

    fun replaceItem(item: T, oldItem: T) {
        // Removes every entry equal to oldItem and appends the new one at the end: for [a, b, c]
        // with b replaced by b2 the list becomes [a, c, b2]. If oldItem is absent, the item is
        // simply added.
        itemAdapter.items = (itemAdapter.items.filter { it != oldItem }) + item
        itemAdapter.notifyDataSetChanged()
    }

    fun deleteItem(item: T) {
        // Removed items are kept so onSave receives them as well
        deletedItems = deletedItems.addOrReplace(item)
        itemAdapter.apply {
            // Removes every entry equal to the item, not just the first.
            items = items.filter { it != item }
        }
        itemAdapter.notifyDataSetChanged()
    }

    companion object {

        /**
         * Presets a list of follow-up events tied to parentEvent; onSave stays a no-op, so saving
         * only closes the screen.
         */
        fun forFollowUpEvent(parentEvent: Event, events: List<Event>): Builder<Event> {
            return Builder(events).apply {
                layoutResId = R.layout.list_item_event
                titleResId = R.string.edit_follow_up_incident_label
                addLabelResId = R.string.add_follow_up_report_action
                onAdd = FollowUpSaver(parentEvent)
                onEdit = FollowUpReplacer(parentEvent)
                adapter = FollowUpEventItemBinder(this)
                onResume = FollowUpEventNoOpAction
            }
        }

        /**
         * Presets follow-up tasks with their own create, edit, bind and resume callbacks, and no
         * save callback.
         */
        fun forFollowUpTask(tasks: List<TaskItem>): Builder<TaskItem> {
            return Builder(tasks).apply {
                layoutResId = R.layout.list_item_task_swipe
                titleResId = R.string.edit_follow_up_task_default_label
                addLabelResId = R.string.add_follow_up_task_label
                onAdd = FollowUpTaskCreator
                onEdit = FollowUpTaskEditor
                adapter = FollowUpTaskItemBinder(this)
                onResume = FollowUpTaskRefresher
            }
        }

        /**
         * Presets an asset's tasks; it is the only factory here that sets onSave and that lets the
         * caller hide the add button.
         */
        fun forAssetTask(asset: Asset, tasks: List<TaskItem>, showAddButton: Boolean): Builder<TaskItem> {
            return Builder(tasks).apply {
                this.showAddButton = showAddButton
                layoutResId = R.layout.list_item_task_swipe
                titleResId = R.string.title_asset_task
                addLabelResId = R.string.button_add_task
                onAdd = AddItemsAssetTaskCreate(asset)
                onEdit = AddItemsAssetTaskEdit
                adapter = AddItemsAssetTaskBind(this)
                onSave = AddItemsAssetTaskSubmit
                onResume = AddItemsAssetTaskRefresh
            }
        }

        /**
         * Presets media items; onEdit keeps its no-op default, so tapping a row does nothing.
         */
        fun forEventMedia(events: List<Event.Details.MediaItem>): Builder<Event.Details.MediaItem> {
            return Builder(events).apply {
                layoutResId = R.layout.list_item_task_swipe
                titleResId = R.string.add_media_label
                addLabelResId = R.string.add_media_action
                onAdd = MediaListSaver
                adapter = MediaItemBinder(this)
            }
        }

        /**
         * Presets involved people, with a row binder that needs no builder reference.
         */
        fun forInvolvedPeople(involvedPersons: List<Event.Details.InvolvedPerson>): Builder<Event.Details.InvolvedPerson> {
            return Builder(involvedPersons).apply {
                layoutResId = R.layout.list_item_generic_full
                titleResId = R.string.involved_people_title
                addLabelResId = R.string.button_add_new_person
                onAdd = InvolvedPersonCreator
                onEdit = InvolvedPersonEdit
                adapter = InvolvedPersonRow
            }
        }

        /**
         * Presets companies, with the same pattern as involved people.
         */
        fun forCompanies(companies: List<Event.Details.Company>): Builder<Event.Details.Company>  {
            return Builder(companies).apply {
                layoutResId = R.layout.list_item_generic_full
                titleResId = R.string.add_involved_company_action
                addLabelResId = R.string.button_add_new_company
                onAdd = AddItemsCompanyCreate
                onEdit = AddItemsCompanyEdit
                adapter = CompanyItemBinder
            }
        }

        /**
         * Presets websites; saving only closes the screen.
         */
        fun forWebsites(websites: List<Event.Details.Sources.Website>): Builder<Event.Details.Sources.Website>  {
            return Builder(websites).apply {
                layoutResId = R.layout.list_item_generic_full
                titleResId = R.string.add_website_label
                addLabelResId = R.string.button_add_new_website
                onAdd = WebsiteCreate
                onEdit = WebsiteEdit
                adapter = WebsiteRow
            }
        }

        /**
         * Presets recommendations; as with websites, saving only closes the screen.
         */
        fun forRecommendations(recommendations: List<Event.Details.Recommendation>): Builder<Event.Details.Recommendation> {
            return Builder(recommendations).apply {
                layoutResId = R.layout.list_item_generic_full
                titleResId = R.string.add_recommendation_label
                addLabelResId = R.string.button_add_new_recommendation
                onAdd = RecommendationCreate
                onEdit = RecommendationEdit
                adapter = RecommendationRow
            }
        }
    }
}
