/*
 * Tracks the foreground activity and the gap between the last pause and the latest resume, so
 * callers can tell a return from background apart from a switch between activities; the
 * constructor sets the shared instance, so getInstance() fails before one exists.
 */
package com.pelvovik.core.android.service

import android.app.Activity
import android.util.Log
import com.pelvovik.core.android.BaseApplication
import java.util.Date

class ActivityManager {

    companion object {
        private lateinit var instance: ActivityManager
        fun getInstance() = instance
    }

    init {
        instance = this
    }

    private var bufferTime: Long = 2000
    private var pausedTime: Long = Date().time
    private var resumeTime: Long = Date().time

    var visibleActivity: Activity? = null
        private set

    fun appWasInBackground(): Boolean {
        // Example: a pause at 10000 ms and a resume at 13000 ms give 3000 > 2000, so this returns
        // true.
        return resumeTime - pausedTime > bufferTime
    }

    fun onResume(activity: Activity) {
        visibleActivity = activity
        resumeTime = Date().time
        BaseApplication.instance.onActivityResume(activity)
    }

    fun onPause(activity: Activity) {
        if (activity != visibleActivity) {
            Log.e("ActivityManager", "Activity paused that was not resumed!")
        }
        visibleActivity = null
        pausedTime = Date().time
    }
}
