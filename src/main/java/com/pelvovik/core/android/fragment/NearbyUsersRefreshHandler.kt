/*
 * Passes each refreshed list of nearby users to the home fragment to add to its map.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.User

internal class NearbyUsersRefreshHandler(
        private val fragment: HomeFragment) : (List<User>) -> Unit {
    override fun invoke(users: List<User>) = fragment.addUsersToMap(users)
}
