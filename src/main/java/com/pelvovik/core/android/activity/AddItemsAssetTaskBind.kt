/*
 * Fills one list row for a task tied to an asset. It writes the task's name, description, images
 * and status into the row, routes a tap on the row to the builder's edit action and a tap on the
 * action button to deletion, and registers swipeable rows with the adapter's swipe helper. The row
 * view is updated in place and returned.
 */
package com.pelvovik.core.android.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.GenericListAdapter
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.view.SwipeRevealLayout
import de.hdodenhof.circleimageview.CircleImageView

internal class AddItemsAssetTaskBind(
    private val thisApply: AddItemsActivity.Builder<TaskItem>
) : Function4<TaskItem, View, GenericListAdapter<TaskItem>, AddItemsActivity<TaskItem>, View> {
    override fun invoke(
        item: TaskItem,
        view: View,
        adapter: GenericListAdapter<TaskItem>,
        aia: AddItemsActivity<TaskItem>
    ): View {

        // Inside this block, onEdit below is resolved against the builder passed to the
        // constructor.
        with(thisApply) {
            view.findViewById<TextView>(R.id.titleTextView).text = item.name
            // A null description is shown as a dash instead of blank text.
            view.findViewById<TextView>(R.id.subtitleTextView).text = item.description ?: "-"
            view.findViewById<CircleImageView>(R.id.imageView).glideBind(
                item.descriptionImageUrl,
                aia,
                R.drawable.ic_icon_blank
            )
            view.findViewById<ImageView>(R.id.statusImageView).setImageResource(item.statusImageResource())
            view.findViewById<ImageView>(R.id.iconImageView).glideBind(
                item.categoryIcon,
                aia,
                R.drawable.ic_icon_blank
            )
            // The action button's label and red background are set on every bind, so it always
            // shows as delete.
            view.findViewById<TextView>(R.id.actionButton).text = aia.getString(R.string.delete_action)
            view.findViewById<TextView>(R.id.actionButton).setBackgroundResource(R.color.sr_red)
            view.findViewById<View>(R.id.listItem).setOnClickListener {
                onEdit(item, aia)
            }
            view.findViewById<TextView>(R.id.actionButton).setOnClickListener {
                aia.deleteItem(item)
            }

            (view as? SwipeRevealLayout)?.run {
                // The swipe key is the item's position as text, found by equality. The third item
                // gives "2", an item not in the list gives "-1", and equal items share the index
                // of the first match.
                adapter.swipeHelper.bind(this, adapter.items.indexOf(item).toString())
            }
        }

        return view
    }
}
