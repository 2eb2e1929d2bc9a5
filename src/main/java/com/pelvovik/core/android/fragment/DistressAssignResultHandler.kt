/*
 * Reports the outcome of assigning an emergency to a user: success shows a snack bar naming that
 * user and refreshes distresses, while errors go to the snack bar.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result

internal class DistressAssignResultHandler(
        private val user: User,
        private val fragment: HomeFragment
) : (Result<Distress>) -> Unit {
    override fun invoke(result: Result<Distress>) {
        result
                .onSuccess {
                    // The name comes from the user given at construction, not from the returned
                    // Distress.
                    fragment.getString(R.string.emergency_assigned_to_label, user.displayName())
                            .also(fragment::showSnackBar)

                    fragment.distressManager.refreshDistresses()
                }
        result
                .onError(fragment::showSnackBar)
    }

}
