/*
 * Fills one follow-up task row with the task's name, its description (or "-" when there is none),
 * a description image, a status icon and a category icon. Each remote image falls back to a blank
 * icon. Tapping the row goes to the builder's edit callback. The swipe-revealed action button is
 * relabelled as a red delete control that removes the item.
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

internal class FollowUpTaskItemBinder(
    private val builder: AddItemsActivity.Builder<TaskItem>
) : (TaskItem, View, GenericListAdapter<TaskItem>, AddItemsActivity<TaskItem>) -> View {

    override fun invoke(
        item: TaskItem,
        itemView: View,
        adapter: GenericListAdapter<TaskItem>,
        aia: AddItemsActivity<TaskItem>
    ): View {
        itemView.findViewById<TextView>(R.id.titleTextView).text = item.name
        itemView.findViewById<TextView>(R.id.subtitleTextView).text = item.description ?: "-"
        itemView.findViewById<CircleImageView>(R.id.imageView).glideBind(item.descriptionImageUrl, aia, R.drawable.ic_icon_blank)
        itemView.findViewById<ImageView>(R.id.statusImageView).setImageResource(item.statusImageResource())
        itemView.findViewById<ImageView>(R.id.iconImageView).glideBind(item.categoryIcon, aia, R.drawable.ic_icon_blank)

        itemView.findViewById<View>(R.id.listItem).setOnClickListener { builder.onEdit(item, aia) }
        itemView.findViewById<TextView>(R.id.actionButton).text = aia.getString(R.string.delete_action)
        itemView.findViewById<TextView>(R.id.actionButton).setBackgroundResource(R.color.sr_red)

        itemView.findViewById<TextView>(R.id.actionButton).setOnClickListener { aia.deleteItem(item) }
        (itemView as? SwipeRevealLayout)?.let {
            // Swipe state is keyed by the item's list position as text. For example, the third
            // item gets "2", and an item not found in the adapter's list gets "-1".
            adapter.swipeHelper.bind(it, adapter.items.indexOf(item).toString())
        }
        return itemView
    }

}
