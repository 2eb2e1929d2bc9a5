/*
 * Runs a bottom navigation bar over a view pager, with one tab per entry in menuItems. onResume
 * adds or removes the patrol, emergency and transport tabs to match the current security company,
 * rebuilds the bar and colours the account badge from today's shift. setTaskTab keeps a single
 * action_tasks entry at index 1 that copies the chosen task tab, and setBadge shows or hides the
 * badge of the tab holding a given fragment.
 */
package com.pelvovik.srm.operator.android.activity

import android.os.Bundle
import android.text.format.DateUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.fragment.AccountFragment
import com.pelvovik.core.android.fragment.AssetsFragment
import com.pelvovik.core.android.fragment.HomeFragment
import com.pelvovik.core.android.fragment.NewsfeedFragment
import com.pelvovik.core.android.helper.Badger
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.ShiftListItem
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.NewsManager
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.BottomNavigationItem
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.inflate
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.srm.operator.android.R
import com.pelvovik.srm.operator.android.fragment.PersonnelFragment
import com.pelvovik.srm.operator.android.fragment.TasksFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), Badger {

	// Held in a field so map requests reach the same HomeFragment instance that sits in menuItems
	// at page 0.
	private val homeFragment = HomeFragment()
	// The task tab last chosen. addTaskTabs keeps it in preference to picking a new one, and
	// setTaskTab sets it to null if its id is no longer in menuItems.
	private var taskTab: BottomNavigationItem? = null
	// Replaced as a whole list rather than changed in place. Its order is the tab order: five
	// fixed tabs first, then appended feature tabs, with any action_tasks entry inserted at index
	// 1.
	private var menuItems = listOf(
		BottomNavigationItem(R.id.action_home, R.string.home_label, R.drawable.icon_home, homeFragment),
		BottomNavigationItem(R.id.action_newsfeed, R.string.newsfeed_action, R.drawable.icon_newsfeed, NewsfeedFragment()),
		BottomNavigationItem(R.id.action_assets, R.string.assets_label, R.drawable.icon_assets, AssetsFragment()),
		BottomNavigationItem(R.id.action_personnel, R.string.personnel_label, R.drawable.icon_personnel, PersonnelFragment()),
		BottomNavigationItem(R.id.action_account, R.string.account_label, R.drawable.icon_account, AccountFragment())
	)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_main)
		appStatePolicy = SRBaseActivity.AppStatePolicy.HANDLE

		// An instance that is not the root of its task finishes here, before the map subscription
		// is made.
		if (!isTaskRoot) {
			finish()
			return
		}

		// Each emitted item switches the pager to the home page before the map is asked to show
		// it. The subscription lasts until the activity is destroyed.
		BaseApplication.instance.itemsToShowOnMap.subscribeUI {
			viewPager.currentItem = 0
			homeFragment.showItemOnMap(it)
		}.untilDestroy()
	}

	override fun onResume() {
		super.onResume()

		val newsManager = NewsManager.getInstance()
		// The first page is requested only while no events are loaded, so later resumes do not
		// fetch it again.
		if (newsManager.events.isEmpty()) newsManager.requestFirstPage()

		// Check for security companies updates
		addTaskTabs()

		// The bar is inflated after addTaskTabs so it shows the list as just rebuilt.
		bottomNavigationView.inflate(this, viewPager, menuItems)

		// (Re)check the user's shift attendance state for the account badge
		val allowShiftTracking = BaseApplication.instance.appFlags.allowAttendanceTracking
		// With no stored user this counts as a supervisor, which skips the shift request below.
		val isSupervisor = PersistenceServices.getInstance().user?.isSupervisorOrHigher ?: true

		// A null company passes this check because of the != false test. The callback checks it
		// again when the response arrives and stops there if tracking is then off.
		if ((RegionManager.getInstance().securityCompany?.hasAttendanceTracking() != false) &&
			allowShiftTracking && !isSupervisor) {
			NetworkServices.getInstance().attendanceAPI.run {
				this.getShifts(
					PersistenceServices.getInstance().userId,
					"",
					0,
					1,
					null,
					null).subscribeOnceUI {
					it.onSuccess { api ->
						if (RegionManager.getInstance().securityCompany?.hasAttendanceTracking() == false) return@onSuccess

						// Any successful response makes the account badge visible; only its colour
						// depends on the shift.
						val badge = bottomNavigationView.getOrCreateBadge(R.id.action_account)
						badge.isVisible = true

						var shift: ShiftListItem? = null
						api.data?.let {
							// Only the first shift whose start time falls today is used. If none
							// does, shift stays null and the badge turns red.
							shift = it.firstOrNull {
								DateUtils.isToday(it.startTime.time)
							}
						}

						// No shift today or END_SHIFT gives red, START_BREAK gives orange,
						// START_SHIFT gives yellow when the user is on a task and green otherwise,
						// and any other type gives green.
						when (shift?.lastActivityType) {

							null,
							ShiftActivity.ActivityType.END_SHIFT -> {
								badge.backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.sr_red)
							}
							ShiftActivity.ActivityType.START_BREAK -> {
								badge.backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.sr_orange)
							}
							ShiftActivity.ActivityType.START_SHIFT -> {
								// A started shift while on a task is shown in yellow
								badge.backgroundColor = ContextCompat.getColor(this@MainActivity,
									if (PersistenceServices.getInstance().user?.isOnTask == true) R.color.sr_yellow else R.color.sr_green)
							}
							else -> {
								badge.backgroundColor = ContextCompat.getColor(this@MainActivity, R.color.sr_green)
							}
						}
					}
				}
			}
		}

		// If the user has not (yet) logged in,
		// reset the home screen to page 0 and bottom navi to home
		if (!PersistenceServices.getInstance().isLoggedIn) {
			// The pager is moved back to page 0 after a 1000 ms delay, while the bar selection is
			// reset at once.
			after(1000) {
				viewPager.currentItem = 0
			}
			bottomNavigationView.selectedItemId = menuItems[0].id
		}

		// Subscribes for a single update on each resume, then rebuilds the tabs and the bar.
		RegionManager.getInstance().securityCompanyUpdated.subscribeOnceUI {
			addTaskTabs()
			bottomNavigationView.inflate(this, viewPager, menuItems)
		}

		DebugActivity.doAutoLaunchIfEnabledFrom(this)
	}

	// Each feature tab is added only if missing and removed when its feature is off. Its click
	// handler makes it the task tab, rebuilds the bar, selects action_tasks and returns true.
	private fun addTaskTabs() {
		// Check for security companies updates
		if (RegionManager.getInstance().securityCompany?.hasPatrol() == true) {
			if (menuItems.none { it.id == R.id.action_patrols }) {
				menuItems = menuItems + BottomNavigationItem(R.id.action_patrols, R.string.patrol_action, R.drawable.ic_icon_patrol, TasksFragment("Patrol")) {
					setTaskTab(R.id.action_patrols)
					bottomNavigationView.inflate(this, viewPager, menuItems)
					bottomNavigationView.selectedItemId = R.id.action_tasks
					true
				}
			}
		} else {
			menuItems = menuItems.filter { it.id != R.id.action_patrols }
		}

		if (RegionManager.getInstance().securityCompanyHasEmergency()) {
			if (menuItems.none { it.id == R.id.action_emergencies }) {
				menuItems = menuItems + BottomNavigationItem(R.id.action_emergencies, R.string.emergencies_label, R.drawable.icon_emergency, TasksFragment("Emergency")) {
					setTaskTab(R.id.action_emergencies)
					bottomNavigationView.inflate(this, viewPager, menuItems)
					bottomNavigationView.selectedItemId = R.id.action_tasks
					true
				}
			}
		} else {
			menuItems = menuItems.filter { it.id != R.id.action_emergencies }
		}

		if (RegionManager.getInstance().securityCompany?.hasTransport() == true) {
			if (menuItems.none { it.id == R.id.action_transports }) {
				menuItems = menuItems + BottomNavigationItem(R.id.action_transports, R.string.transport_action, R.drawable.icon_car, TasksFragment("Trip")) {
					setTaskTab(R.id.action_transports)
					bottomNavigationView.inflate(this, viewPager, menuItems)
					bottomNavigationView.selectedItemId = R.id.action_tasks
					true
				}
			}
		} else {
			menuItems = menuItems.filter { it.id != R.id.action_transports }
		}

		// With no previous choice, the first feature tab in list order is taken. A previous choice
		// that has since been removed becomes null inside setTaskTab.
		this.taskTab = this.taskTab ?: menuItems.firstOrNull {
			it.id == R.id.action_patrols ||
			it.id == R.id.action_transports ||
			it.id == R.id.action_emergencies
		}

		this.taskTab?.let {
			setTaskTab(it.id)
		}
	}

	// Example: action_tasks holds Patrol and transports is clicked. The Patrol entry is removed
	// and a Trip copy with id action_tasks and no click handler is inserted at index 1. If the
	// type is the same, menuItems is left unchanged.
	private fun setTaskTab(taskTabId: Int) {
		this.taskTab = menuItems.firstOrNull {
			it.id == taskTabId
		}
		if (this.taskTab == null) return

		val type = (this.taskTab?.fragment as? TasksFragment)?.type

		val existingTab = menuItems.firstOrNull { it.id == R.id.action_tasks }
		val oldType = (existingTab?.fragment as? TasksFragment)?.type
		if (oldType != null && oldType != type && existingTab != null) {
			menuItems = menuItems - existingTab
		}

		if (type != null && oldType != type) {
			val tasksTab = this.taskTab!!
				.copy(id = R.id.action_tasks, fragment = TasksFragment(type), onClick = null)
			menuItems = menuItems.toMutableList().apply {
				add(1, tasksTab)
			}
		}
	}

	// A fragment that no entry holds is ignored. A count of 0 or below hides the badge.
	override fun setBadge(fragment: Fragment, count: Int) {
		menuItems.find { it.fragment == fragment }?.let {
			bottomNavigationView.getOrCreateBadge(it.id).isVisible = count > 0
		}
	}
}
