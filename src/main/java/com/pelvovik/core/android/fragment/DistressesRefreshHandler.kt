/*
 * Passes each refreshed list of distresses to the home fragment to add to its map.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.Distress

internal class DistressesRefreshHandler(
    private val fragment: HomeFragment
) : (List<Distress>) -> Unit {
    override fun invoke(distresses: List<Distress>) = fragment.addDistressesToMap(distresses)
}
