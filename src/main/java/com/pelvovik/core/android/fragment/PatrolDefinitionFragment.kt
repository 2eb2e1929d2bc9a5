/*
 * Shows patrol definitions in a list fragment, narrowed by a PatrolDefinitionFilter and the search
 * text, with an optional leading "new definition" row. onViewCreated installs the adapter and
 * subscribes to PatrolManager updates. Resume, search changes, filter selection and update events
 * all rebuild the adapter's list through onUpdatedPatrolDefinitions, which then notifies the list.
 * A click passes the chosen PatrolDefinition to the callback given at construction.
 * freshDataNeeded re-requests definitions and refreshes tasks.
 */
package com.pelvovik.core.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.PatrolDefinitionFilterActivity
import com.pelvovik.core.android.helper.PatrolDefinitionFilter
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.glideBind
import kotlinx.android.synthetic.main.list_item_patrol_definition.view.*

// The defaults give the no-argument constructor that the framework recreates a fragment with; the
// activity then replaces that copy with one made from its builder.
class PatrolDefinitionFragment(val canCreateNew: Boolean = false, val onPatrolDefinitionClick: (PatrolDefinition) -> Unit = {}) : ListFragment() {

    // Data...
    private val patrolManager = PatrolManager.getInstance()
    private val taskManager = TaskManager.getInstance()

    // UI...
    private lateinit var patrolDefAdapter: PatrolDefinitionAdapter
    private var filter = PatrolDefinitionFilter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(getString(R.string.patrol_def_title))
        // Set to 1 only when the "new definition" row is prepended at index 0, otherwise 0.
        specialitems = if (canCreateNew) 1 else 0

        // The adapter must exist before the subscription and onResume run, because
        // onUpdatedPatrolDefinitions writes to this lateinit property and would throw if it were
        // still unset.
        patrolDefAdapter = PatrolDefinitionAdapter()
        setAdapter(patrolDefAdapter)
        refreshPolicy = RefreshPolicy.ON_RESUME_ALWAYS

        // Listen for when the data is updated..
        patrolManager.patrolDefsUpdated.subscribeUI { onUpdatedPatrolDefinitions() }.untilDestroy()
    }

    override fun onResume() {

        super.onResume()

        // Update the list
        onUpdatedPatrolDefinitions()
    }

    private fun onUpdatedPatrolDefinitions() {

        // Grab the latest data
        val patrolDefs = patrolManager.getAllPatrolDefinitions()

        // Filter first, then search, then prepend. For example, 5 definitions of which 3 pass the
        // filter and 2 match the search give a list of 2, or 3 with the empty definition at index
        // 0 when canCreateNew is true.
        patrolDefAdapter.patrolDefs = filter.filter(patrolDefs).filter { it.matches(search) }.run {

            // Bolt on the "new definition" item if user can create new definitions...
            (if (canCreateNew) listOf(patrolManager.emptyPatrolDef()) else listOf()) + this
        }

        // Update the display
        notifyDataSetChanged()
    }

    override fun filterChange() {
        // The filter activity opens with the current filter, and the selected filter replaces it
        // before the list is rebuilt.
        PatrolDefinitionFilterActivity.Builder().apply {
            patrolDefinitionFilter = filter
            onSelect = {
                filter = it
                onUpdatedPatrolDefinitions()
            }
        }.startFrom(this)
    }

    override fun getFilterCount(): Int = filter.count()
    override fun searchChange() = onUpdatedPatrolDefinitions()
    override fun freshDataNeeded() { patrolManager.requestPatrolDefinitions(); taskManager.refreshTasks() }

    override fun itemClicked(item: Any?) {
        // Null items and items that are not PatrolDefinition are ignored.
        val patrolDefinition = item as? PatrolDefinition ?: return

        onPatrolDefinitionClick(patrolDefinition)
    }

    private inner class PatrolDefinitionAdapter: BaseAdapter() {

        /**
         * Taken from the hosting activity when the adapter is built in onViewCreated.
         */
        private val inflater = activity?.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var patrolDefs: List<PatrolDefinition> = listOf()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // When canCreateNew is false, -1 never equals a position, so every row uses the
            // definition layout. convertView is never reused, and each call inflates a fresh view.
            val newDefItemPosition = if (canCreateNew) 0 else -1
            val resource = if (position == (newDefItemPosition)) R.layout.list_item_new else R.layout.list_item_patrol_definition
            val view = inflater.inflate(resource, parent, false)

            if (position == newDefItemPosition) {

                // New definition content...
                view.titleTextView.text = getString(R.string.new_patrol_def_title)
                return view
            }

            // Cast to the patrol definition we know we have...
            val patrolDefinition = getItem(position) ?: return view

            val imageUrl = patrolDefinition.imageUrl
            view.imageView.glideBind(imageUrl, null, placeholder = R.drawable.placeholder_image)

            // Count the checkpoints (sequence other than 0 or 1), plus the first location
            view.titleTextView.text = patrolDefinition.definitionName
            // Only sequences other than null, 0 and 1 count. For example, sequences [0, 1, 2, 3,
            // null] count 2, plus 1 for a non-null firstLocation, giving 3. Null locations count
            // 0.
            val checkpointCount = (patrolDefinition.locations?.count { it.checkPointSequence != 0 && it.checkPointSequence != null && it.checkPointSequence != 1 } ?: 0) + if (patrolDefinition.firstLocation != null) 1 else 0
            view.titleTextView.text = patrolDefinition.definitionName
            // We are going to also show the site ID here next to the count
            val siteID = patrolDefinition.site?.siteId?.let { " | $it" } ?: ""
            val siteName = patrolDefinition.site?.name?.let { " - $it" }.orEmpty()
            // For site id 42 and name North this appends " | 42 - North" to the label. A missing
            // site leaves both parts empty.
            view.subtitleTextView.text = getString(R.string.checkpoints_and_count_label, checkpointCount) + siteID + siteName

            return view
        }

        /**
         * getOrNull returns null instead of throwing when the position is out of range.
         */
        override fun getItem(position: Int) = patrolDefs.getOrNull(position)

        /**
         * Ids are just positions, so the same definition can get a different id after the list
         * changes.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getCount() = patrolDefs.size
    }
}
