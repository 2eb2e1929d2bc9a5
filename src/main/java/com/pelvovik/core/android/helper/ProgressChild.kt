package com.pelvovik.core.android.helper

interface ProgressChild {

    // called when the parent asks this child to start its progress
    fun parentRequestsProgress()

}
