/*
 * Once a pick-item activity reports back, passes the first user chosen there to the given
 * callback.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.activity.PickItemActivity
import com.pelvovik.core.android.model.entity.User

internal class ChosenUserHandler(
        private val block: (User) -> Unit,
        private val choices: PickItemActivity.WithChoices<User>
) : (PickItemActivity) -> Unit {
    /**
     * first() throws NoSuchElementException when nothing was chosen.
     */
    override fun invoke(activity: PickItemActivity) = block(choices.chosen.first())
}
