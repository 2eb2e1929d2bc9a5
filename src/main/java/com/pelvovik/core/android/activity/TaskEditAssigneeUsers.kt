/*
 * Receives a list of users and passes it unchanged to the activity's reallyEditAssignee.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.User

class TaskEditAssigneeUsers(private val activity: TaskEditActivity): (List<User>) -> Unit {
    override fun invoke(users: List<User>) = activity.reallyEditAssignee(users)
}
