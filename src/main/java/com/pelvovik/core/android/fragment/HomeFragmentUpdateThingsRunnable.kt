/*
 * Wraps a HomeFragment so that its updateThings call can be posted or scheduled as a Runnable.
 */
package com.pelvovik.core.android.fragment

internal class HomeFragmentUpdateThingsRunnable(private val fragment: HomeFragment) : Runnable {

    override fun run() {
        fragment.updateThings()
    }
}
