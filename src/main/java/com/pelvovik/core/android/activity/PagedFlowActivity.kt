/*
 * Runs a multi-page flow in a ViewPager2 with swiping turned off, so pages move forward only when
 * the current fragment confirms progress. Each new page starts with Next disabled until that
 * fragment turns it on through childEnablingProgress. currentPage is the shared index that decides
 * which fragment's signals count, and the pager's page-selected callback keeps it up to date. Back
 * steps one page or ends the flow on page 0, and confirming on the last page calls
 * whenNavigatingAfterLast.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.rd.PageIndicatorView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.fragment.PagedFlowFragment
import com.pelvovik.core.android.helper.FragmentsAdapter
import com.pelvovik.core.android.helper.ProgressChild
import com.pelvovik.core.android.helper.ProgressParent
import com.pelvovik.core.android.util.onPageSelected
import com.pelvovik.core.android.util.visibleOrNot

open class PagedFlowActivity : SRBaseActivity(), ProgressParent {

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.titleTextView).text = title
    }

    /**
     * Index into fragments. childConfirmsProgress sets it directly and the onPageSelected callback
     * sets it too, so it follows back navigation as well.
     */
    var currentPage = 0

    val fragments: MutableList<Fragment> = mutableListOf()

    /**
     * onCreate calls this once, before the adapter and page limit are set up. An override that
     * also calls super keeps the three default pages.
     */
    open fun setFragments(){
        fragments.add(PagedFlowFragment()) ; fragments.add(PagedFlowFragment()) ; fragments.add(PagedFlowFragment())
    }

    open fun whenNavigatingBeforeFirst(){
        finish()
    }

    open fun whenNavigatingAfterLast(){
        finishWithOK()
    }

    open fun buttonText(): Int = R.string.action_next

    override fun childEnablingProgress(fragment: Fragment, enabled: Boolean) {
        // Calls from fragments that are not the current page are ignored, such as a page kept
        // alive offscreen.
        if (fragment == fragments[currentPage])
            findViewById<Button>(R.id.nextButton).isEnabled = enabled
    }

    override fun childConfirmsProgress(fragment: Fragment) {
        if (fragment == fragments[currentPage]) {
            if (currentPage + 1 < fragments.size) {
                // With 3 pages on page 1, the check 2 < 3 passes and the flow moves to page 2. On
                // page 2 the check 3 < 3 fails, so the finish hook runs.
                findViewById<ViewPager2>(R.id.viewPager).currentItem = ++currentPage
                findViewById<Button>(R.id.nextButton).isEnabled = false
                findViewById<Button>(R.id.nextButton).text = getString(buttonText())
            } else whenNavigatingAfterLast()
        }
    }

    override fun onBackPressed() {
        if (currentPage == 0) {
           whenNavigatingBeforeFirst()
        } else {
            // currentPage is updated by the page-selected callback. Next is enabled because the
            // earlier page was already completed.
            findViewById<ViewPager2>(R.id.viewPager).currentItem = currentPage - 1
            findViewById<Button>(R.id.nextButton).isEnabled = true
        }
    }

    open fun indicatorIsVisible(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paged_flow)
        setFragments()
        // Keeps every page alive so fragments hold their state; ViewPager2 needs a limit of at
        // least 1.
        findViewById<ViewPager2>(R.id.viewPager).offscreenPageLimit = (fragments.size - 1).coerceAtLeast(1)
        findViewById<ViewPager2>(R.id.viewPager).adapter = FragmentsAdapter(this, fragments)
        findViewById<ViewPager2>(R.id.viewPager).onPageSelected {
            currentPage = it
            findViewById<PageIndicatorView>(R.id.pageIndicatorView).selection = it
        }
        // Pages change only through this class's own handlers.
        findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false
        val activity = this
        findViewById<ImageButton>(R.id.backButtonView).setOnClickListener { activity.onBackPressed() }
        findViewById<Button>(R.id.nextButton).text = getString(buttonText())
        findViewById<Button>(R.id.nextButton).isEnabled = false
        findViewById<Button>(R.id.nextButton).setOnClickListener {
            activity.findViewById<Button>(R.id.nextButton).isEnabled = false
            // Pages that handle progress themselves are asked to; others advance at once
            (activity.fragments[activity.currentPage] as? ProgressChild)?.parentRequestsProgress() ?: activity.childConfirmsProgress(activity.fragments[activity.currentPage])
        }
        if (indicatorIsVisible()) activity.findViewById<PageIndicatorView>(R.id.pageIndicatorView).visibleOrNot(true)
    }

}
