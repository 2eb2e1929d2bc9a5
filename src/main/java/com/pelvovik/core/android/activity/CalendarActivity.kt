/*
 * onCreate builds a row of day views and renders the selected day, then fetch loads the whole
 * fifteen-day range in one request. show stores the reply in items and redraws through select.
 * select is the only renderer: it highlights the chosen day view and rebuilds the item list from
 * items. Because of that, it can run before the data arrives and again after it.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.DashboardType
import com.pelvovik.core.android.model.extensions.imageResource
import com.pelvovik.core.android.model.extensions.stringResource
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.util.toQueryString
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.view.CalendarDayView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One operations dashboard (patrols, or the cleaning, maintenance or security tasks) day by day:
 * a strip of the week before and after today, and what was scheduled and done on the chosen day.
 */
class CalendarActivity : BuiltActivity() {

    /**
     * Carries the dashboard type, which onCreate and select read through superBuilder, so the
     * screen must be started from this builder.
     */
    class Builder : BuilderFor<CalendarActivity>(CalendarActivity::class.java) {
        var dashboardType = DashboardType.SITE_PATROL

        fun setDashboard(dashboard: DashboardType) {
            dashboardType = dashboard
        }
    }

    private class DayItem(val date: Date?, val name: String?, val count: Int?, val scheduledCount: Int?)

    /**
     * Offsets -7 to 7 give fifteen dates, each set to local midnight of its day; index 7 is today.
     */
    private val days = (-7..7).map { offset ->
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, offset)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
    }
    /**
     * Today by default, and kept across redraws so a late reply re-renders the day the user
     * picked.
     */
    private var selected = days[7]
    private var items: List<DayItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        val dashboard = (superBuilder as Builder).dashboardType
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.titleTextView).text = getString(dashboard.stringResource())

        val daysLayout = findViewById<LinearLayout>(R.id.daysLayout)
        days.forEach { day ->
            daysLayout.addView(CalendarDayView(this).apply {
                setDate(day)
                setOnClickListener { select(day) }
            })
        }
        // Rendering before the fetch shows today highlighted with an empty list until data
        // arrives.
        select(selected)
        fetch(dashboard)
    }

    /** The whole strip in one request; the days are then picked out of it. */
    private fun fetch(dashboard: DashboardType) {
        val from = days.first().toQueryString()
        val to = days.last().toQueryString(addDay = true)
        // Patrols have their own API; every other type goes to the tasks API with its enum name as
        // the type.
        if (dashboard == DashboardType.SITE_PATROL) {
            NetworkServices.getInstance().patrolAPI.getDashboard(from, to).subscribeOnceUI {
                // A reply with no data or no items maps to null, which show treats as an empty
                // list.
                it.onSuccess { res -> show(res.data?.dashboardItems?.map { item -> DayItem(item.date, item.itemName, item.count, item.scheduledCount) }) }
                it.onError { error -> showSnackBar(error) }
            }
        } else {
            NetworkServices.getInstance().tasksAPI.getDashboard(dashboard.name, from, to).subscribeOnceUI {
                it.onSuccess { res -> show(res.data?.dashboardItems?.map { item -> DayItem(item.date, item.itemName, item.count, item.scheduledCount) }) }
                it.onError { error -> showSnackBar(error) }
            }
        }
    }

    private fun show(items: List<DayItem>?) {
        this.items = items ?: emptyList()
        select(selected)
    }

    private fun select(day: Date) {
        selected = day
        // Every child of daysLayout is cast to CalendarDayView, so no other kind of view may be
        // added there.
        findViewById<LinearLayout>(R.id.daysLayout).children.forEach { (it as CalendarDayView).isSelected(it.mDate == day) }

        // Items are matched to the day by formatting both as yyyyMMdd in the default time zone, so
        // an item stamped 18:30 matches that day's midnight.
        val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val ofDay = items.filter { it.date != null && dayFormat.format(it.date) == dayFormat.format(day) }
        val itemsLayout = findViewById<LinearLayout>(R.id.itemsLayout)
        // Cleared first so repeated selects replace the rows instead of stacking them.
        itemsLayout.removeAllViews()
        ofDay.forEach { item ->
            LayoutInflater.from(this).inflate(R.layout.list_item_dashboard, itemsLayout, false).apply {
                findViewById<ImageView>(R.id.iconImageView).setImageResource((superBuilder as Builder).dashboardType.imageResource())
                findViewById<TextView>(R.id.lblTitle).text = item.name
                // Missing counts show as zero; a count of 3 with no scheduled count fills the
                // format with 3 and 0.
                findViewById<TextView>(R.id.lblDescription).text = getString(R.string.calendar_item_progress, item.count ?: 0, item.scheduledCount ?: 0)
                itemsLayout.addView(this)
            }
        }
        findViewById<TextView>(R.id.emptyTextView).visibleOrGone(ofDay.isEmpty())
    }
}
