/*
 * When a patrol is returned, starts PatrolActiveActivity from the fragment's host activity; the
 * intent does not carry the patrol.
 */
package com.pelvovik.core.android.fragment

import android.content.Intent
import com.pelvovik.core.android.activity.PatrolActiveActivity
import com.pelvovik.core.android.model.entity.Patrol

internal class PatrolCodeSuccessHandler(
        private val fragment: HomeFragment) : (Patrol) -> Unit {
    override fun invoke(it: Patrol) = fragment.startActivity(Intent(fragment.activity, PatrolActiveActivity::class.java))
}
