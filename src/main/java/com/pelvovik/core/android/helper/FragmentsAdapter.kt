/*
 * Backs a ViewPager2 with a caller-supplied list of fragments. Pages are created from the list,
 * and each page's id is taken from its fragment's hashCode. containsItem answers from the same
 * ids, so the pager can tell which fragments are still in the list.
 */
package com.pelvovik.core.android.helper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pages of a ViewPager2, one per fragment. fragments may be replaced (the caller then
 * dispatches the change); pages are keyed by fragment instance, so a fragment that stays in the
 * list keeps its page.
 */
class FragmentsAdapter(activity: FragmentActivity, var fragments: List<Fragment>) : FragmentStateAdapter(activity) {

    override fun getItemCount() = fragments.size

    /**
     * Returns the instance held in the list, not a new fragment.
     */
    override fun createFragment(position: Int) = fragments[position]

    override fun getItemId(position: Int) = fragments[position].hashCode().toLong()

    /**
     * Must derive ids exactly as getItemId does. Otherwise a page would be taken as removed while
     * its fragment is still listed.
     */
    override fun containsItem(itemId: Long) = fragments.any { it.hashCode().toLong() == itemId }
}
