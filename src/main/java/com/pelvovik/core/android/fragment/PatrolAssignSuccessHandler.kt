/*
 * Confirms a sent patrol request with a snack bar whose text is the label_patrol_request_sent
 * string filled in with the user's display name.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.User
import okhttp3.ResponseBody

internal class PatrolAssignSuccessHandler(
    private val user: User,
    private val fragment: HomeFragment
) : (ResponseBody) -> Unit {

    override fun invoke(it: ResponseBody) =
        fragment.showSnackBar(
            fragment.getString(
                R.string.label_patrol_request_sent,
                user.displayName()
            )
        )
}
