/*
 * Builds a BottomNavigationView menu and the ViewPager2 pages behind it from a list of navigation
 * items, filtered by application flags, region and visitor settings. The inflate extension first
 * works out which items apply and sorts them into display order. It then compares that order with
 * the menu already shown, and with the fragments the pager's FragmentsAdapter already holds, and
 * rebuilds each only when it differs. Items beyond the visible slots go behind a "more" entry that
 * opens a popup. The selection listener it installs maps each chosen id to a position among the
 * items that carry fragments, which matches the adapter's pages because both come from the same
 * filtered list.
 */
package com.pelvovik.core.android.util

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.forEach
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.AssetsFragment
import com.pelvovik.core.android.fragment.MessagesFragment
import com.pelvovik.core.android.fragment.NewsfeedFragment
import com.pelvovik.core.android.fragment.TasksFragment
import com.pelvovik.core.android.helper.FragmentsAdapter
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.service.VisitorManager

/**
 * Top-level so every inflate call reuses one MessagesFragment instead of creating a new page each
 * time; an activity whose pager does not hold it yet gets a new one.
 */
lateinit var messagesFragment: MessagesFragment

/**
 * Can be called again on a view that is already inflated: the menu, its badges and the pager
 * adapter are kept or patched when nothing changed. maxShowItem decides how many items stay in the
 * bar before the rest move under "more".
 */
fun BottomNavigationView.inflate(
    activity: FragmentActivity,
    viewPager: ViewPager2,
    items: List<BottomNavigationItem>,
    maxShowItem: Int = 5
) {
    // The flags are read once per call, so a flag change only shows after inflate runs again.
    val manageAssets = BaseApplication.instance.appFlags.manageAssets
    val newsFeedAvailable = BaseApplication.instance.appFlags.newsFeedAvailable
    val incidentReportAvailable = BaseApplication.instance.appFlags.incidentReportAvailable
    val allowTasksFeed = BaseApplication.instance.appFlags.allowTasksFeed

    // Every MessagesFragment item from the caller is dropped here, so the only messages page is
    // the shared one appended below. The incident item is recognised by comparing its resolved
    // title text with the incident label, not by its fragment type.
    var viewPagerItems = items
        .filterNot { it.fragment is MessagesFragment }
        .filterNot { it.fragment is AssetsFragment && !manageAssets }
        .filterNot { it.fragment is NewsfeedFragment && !newsFeedAvailable }
        .filterNot { it.fragment is TasksFragment && !allowTasksFeed }
        .filterNot {
            activity.getString(it.title) == activity.getString(R.string.incident_label) && !incidentReportAvailable
        }.toMutableList()

    // The messages tab is only added when the security company has direct messaging
    val region = RegionManager.getInstance()
    val needMessages =
        region.securityCompanyHasDirectMessaging() && !BaseApplication.instance.appFlags.messagesRestrictedToAccount

    if (needMessages) {
        // A fragment is added to one activity only: a pager that does not hold it yet (another
        // activity's may) gets its own.
        if (!::messagesFragment.isInitialized || (viewPager.adapter as? FragmentsAdapter)?.fragments?.contains(messagesFragment) != true) {
            // A new fragment is also created when the adapter is missing or is not a
            // FragmentsAdapter, because the safe-call chain then yields null.
            messagesFragment = MessagesFragment()
        }
        val messagesItem = BottomNavigationItem(
            id = R.id.action_messages,
            title = R.string.messages_action,
            icon = R.drawable.icon_message,
            fragment = messagesFragment
        )

        // Appended last, so before sorting it counts as a regular item at the end of the list.
        viewPagerItems.add(messagesItem)
    }

    // All three conditions must hold; a missing site, policy or user counts as false.
    val needVisitors =
        VisitorManager.instance.getSiteId() != null
                && (VisitorManager.instance.site?.visitorPolicy?.managesVisitors ?: false)
                && PersistenceServices.getInstance().user?.hasVisitorManagement() ?: false

    // Order: dashboard, home, regular items, profile/account, then the items past the visible slots
    val dashboardString = activity.getString(R.string.dashboard_label)
    val homeString = activity.getString(R.string.home_label)
    val profileString = activity.getString(R.string.profile_label)
    val accountString = activity.getString(R.string.account_label)

    // Lower numbers come first, and sortedBy is stable, so items with equal priority keep their
    // input order. Example with maxShowItem 5 and seven items at indices 0 to 6, none of them
    // dashboard, home or profile: indices 0 to 2 get 10 and indices 3 to 6 get 30, so the first
    // three stay ahead of profile/account and the rest fall behind it.
    fun priorityOf(it: IndexedValue<BottomNavigationItem>) = when {
        activity.getString(it.value.title) == dashboardString -> 0 // Dashboard is always at top
        activity.getString(it.value.title) == homeString -> 5
        activity.getString(it.value.title) == profileString
                || activity.getString(it.value.title) == accountString -> 20 // Profile/Account is second to last
        viewPagerItems.size > maxShowItem && it.index < maxShowItem - 2 -> 10
        // When the list fits in maxShowItem, every regular item ends with priority 10.
        viewPagerItems.size > maxShowItem || it.index >= maxShowItem -> 30
        else -> 10
    }

    var navigationItems = viewPagerItems.withIndex().sortedBy(::priorityOf).map { it.value }
    // Visitors items are removed only after sorting, so they still took part in the index rules
    // above.
    navigationItems = navigationItems.filterNot {
        val visitorsString = activity.getString(R.string.visitors_action)
        activity.getString(it.title) == visitorsString && (!needVisitors)
    }

    // The same filter is applied to the pager list, so the adapter and the click lookups also
    // leave out visitors when they are not needed.
    viewPagerItems = viewPagerItems.filterNot {
        val visitorsString = activity.getString(R.string.visitors_action)
        activity.getString(it.title) == visitorsString && (!needVisitors)
    }.toMutableList()

    val actualSize = navigationItems.count()
    // menu.children is a lazy sequence, so each check below reads the menu as it is before it is
    // cleared.
    val computedItems = menu.children

    // Stays true while the current menu can be kept as it is
    var needToUpdate = (computedItems.all { menuItem ->
        navigationItems.any {
            it.id == menuItem.itemId && activity.getString(it.title) == menuItem.title ||
                    // "More" item is always in the end, and we already compare the items before it, so we
                    // can skip this case
                    menuItem.itemId == R.id.action_more
        }
    })
    // maxItemCount is the view's own limit and is separate from maxShowItem. Example: seven items
    // with a limit of 5 give showMoreAt 4, leaving the fifth slot for "more"; three items give 3,
    // and no slot is reserved.
    val showMoreAt = when {
        actualSize > maxItemCount -> maxItemCount - 1 // 1 is for the "more" item
        else -> actualSize
    }

    // A missing "more" item also requires rebuilding the menu
    if (needToUpdate) {
        // When the list needs a "more" slot but the menu has none, the current menu cannot be
        // kept.
        if (computedItems.all { it.itemId != R.id.action_more } && navigationItems.count() > showMoreAt) {
            needToUpdate = false
        }
    }

    // Each of the first showMoreAt items must already be in the menu with the same id and title.
    // The check is by membership, not by position, and a single miss forces a rebuild.
    for (i in 0 until showMoreAt) {
        val shouldBe = navigationItems.getOrNull(i)
        if (shouldBe != null) {
            if (computedItems.none {
                    it.itemId == shouldBe.id && activity.getString(shouldBe.title) == it.title
                }) {
                needToUpdate = false
            }
        }
    }

    val fragmentsAdapter = (viewPager.adapter as? FragmentsAdapter)
    val fragments = fragmentsAdapter?.fragments
    // True means the adapter already holds the same set of fragments the items need, in any order,
    // so the pager is left alone. Items without a fragment are ignored.
    val needToUpdateViewPager =
        fragments?.all { navigationItems.any { nv -> nv.fragment == it } } == true
                && navigationItems.all { nv -> nv.fragment == null || fragments.contains(nv.fragment) }

    // Ensure properly inflated items
    if (!needToUpdateViewPager) {
        // Keeps every page but the current one alive off screen. The floor of 1 is needed because
        // ViewPager2 rejects 0.
        viewPager.offscreenPageLimit = (viewPagerItems.count() - 1).coerceAtLeast(1)
        // Pages follow viewPagerItems order, not the sorted menu order, and items without a
        // fragment get no page.
        val fragmentList = viewPagerItems.mapNotNull { it.fragment }
        if (fragmentsAdapter == null) {
            viewPager.adapter = FragmentsAdapter(activity, fragmentList)
        } else {
            val oldList = fragmentsAdapter.fragments!!
            val newList = fragmentList

            // Fragments are compared by equality, so the diff reports moves, inserts and removals
            // but never a content change for a kept fragment.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize() = oldList.size
                override fun getNewListSize() = newList.size
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    oldList[oldItemPosition] == newList[newItemPosition]

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                    oldList[oldItemPosition] == newList[newItemPosition]
            })

            // The adapter's list is replaced before the diff is dispatched, so the notifications
            // refer to the new list.
            fragmentsAdapter.fragments = fragmentList
            diffResult.dispatchUpdatesTo(fragmentsAdapter)
        }
        // Swiping is turned off so that pages change only through the menu.
        viewPager.isUserInputEnabled = false
    }


    // Badges are saved by item id before the menu is cleared, so they can be set again on the
    // rebuilt items.
    var badges = emptyList<Pair<Int, BadgeDrawable>>()
    if (!needToUpdate) {
        menu.forEach {
            val menuItem = it
            getBadge(it.itemId)?.apply {
                badges = badges.addOrReplace(Pair(menuItem.itemId, this))
            }
        }
        // Clear the menu before rebuilding it, keeping the badges to restore afterwards
        menu.clear()
    }
    val moreItems = mutableListOf<BottomNavigationItem>()

    // Example with maxShowItem 5 and seven items: indices 4 to 6 go to moreItems and 0 to 3 go to
    // the bar; with exactly five items, none move. moreItems is filled even when the menu is kept,
    // because the listener reads it.
    navigationItems.forEachIndexed { index, it ->
        if (index >= maxShowItem - 1 && actualSize != maxShowItem) {
            moreItems.add(it)
        } else if (!needToUpdate) {
            menu.add(0, it.id, index, it.title)
                .setIcon(it.icon)
        }
    }

    // Its order is actualSize, which is higher than any item's index, so "more" sits last.
    if (moreItems.isNotEmpty() && !needToUpdate) {
        menu.add(0, R.id.action_more, actualSize, R.string.more_action)
            .setIcon(R.drawable.icon_ellipsis)
    }

    if (!needToUpdate && badges.any()) {
        for (pair in badges) {
            val badge = getOrCreateBadge(pair.first)

            // A zero number is not copied, so a badge that showed no count stays without one.
            if (pair.second.number != 0) {
                badge.number = pair.second.number
            }
            badge.backgroundColor = pair.second.backgroundColor
            badge.isVisible = pair.second.isVisible
        }
    }

    // The listener is replaced on every call and captures this call's lists.
    setOnItemSelectedListener { item ->
        val navigationItem = viewPagerItems.firstOrNull { it.id == item.itemId }
        // An item's onClick takes precedence over both page switching and the "more" popup.
        if (navigationItem?.onClick != null) {
            navigationItem.onClick.invoke()
        } else {
            when (item.itemId) {
                R.id.action_more -> {
                    // The last child of the menu view is used as the anchor for the "more" button,
                    // which holds while "more" is the last menu item.
                    val anchorView = (menuView as BottomNavigationMenuView).children.last()
                    val popupMenu = PopupMenu(activity, anchorView)
                    moreItems.forEachIndexed { index, item ->
                        val icon =
                            ResourcesCompat.getDrawable(activity.resources, item.icon, null)
                                ?.apply {
                                    // Each popup icon is tinted with one fixed color.
                                    setTint(0xFF000000L.toInt())
                                }
                        popupMenu.menu.add(0, item.id, index, item.title)
                            .setIcon(icon)
                    }

                    // The cast to MenuBuilder lets the popup show item icons, which PopupMenu
                    // hides by default.
                    val mo = popupMenu.menu as MenuBuilder
                    mo.setOptionalIconsVisible(true)
                    popupMenu.setOnMenuItemClickListener { clickedItem ->
                        val popupItem = viewPagerItems.firstOrNull { it.id == clickedItem.itemId }
                        if (popupItem?.onClick != null) {
                            popupItem.onClick.invoke()
                        } else {
                            // The position counts only items with a fragment, matching the
                            // adapter's page list; an id with no page gives -1.
                            val position =
                                viewPagerItems
                                    .filter { it.fragment != null }
                                    .indexOfFirst { clickedItem.itemId == it.id }
                            viewPager.currentItem = position
                            true
                        }
                    }
                    popupMenu.show()
                    true
                }
                else -> {
                    // This is the same lookup as in the popup, so items without a fragment never
                    // shift the page index.
                    val position = viewPagerItems
                        .filter { it.fragment != null }
                        .indexOfFirst { item.itemId == it.id }
                    viewPager.currentItem = position
                    true
                }
            }
        }
    }
}
