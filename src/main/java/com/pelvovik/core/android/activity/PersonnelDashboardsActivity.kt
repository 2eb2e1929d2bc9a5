/*
 * Shows one user's profile and offers actions on that user: sending a message or assigning a
 * patrol definition. The user is read from the Builder that started the activity. If it is null,
 * only the back button is wired, and the rest of the screen keeps its layout defaults. Both
 * actions start other builder-based activities from here.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.service.PatrolManager
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.setTextOrGone
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI

import kotlinx.android.synthetic.main.activity_personnel_dashboards.*

class PersonnelDashboardsActivity : BuiltActivity() {

    class Builder : BuilderFor<PersonnelDashboardsActivity>(PersonnelDashboardsActivity::class.java) {
        var user: User? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_personnel_dashboards)

        // The cast throws if the activity was started from a builder of another type.
        val builder = superBuilder as Builder

        backButton.setOnClickListener { onBackPressed() }

        // Returning here leaves the back button as the only working control.
        val user = builder.user ?: return

        profileImage.glideBind(url = user.general?.photoUrl)
        nameValueText.text = "${user.displayName()} (${getString(user.roleStringResource())})"

        // Without an employee ID, roleValueText is left as the layout defines it.
        if (user.hasEmployeeID()) {
            roleValueText.setTextOrGone(getString(
                R.string.text_employee_id,
                user.general?.employeeId))
        }
        statusImageView.setImageResource(user.statusImageResource())

        sendMessageLayout.setOnClickListener {
            MessageActivity.Builder().apply {
                // The message is addressed to this user alone. A null user id throws when the
                // layout is tapped, not when the screen opens.
                outMessage = NotificationAPI.MessageRequest("", listOf(user.id!!), "")
            }.startFrom(activity = this@PersonnelDashboardsActivity)
        }

        assignAssetLayout.setOnClickListener { }

        assignPatrolLayout.setOnClickListener {
            PatrolDefinitionListActivity.Builder().apply {
                // The definition list is opened with canCreateNew off. A tap on a definition goes
                // to the callback below instead of the list's own handling.
                canCreateNew = false
                // The picker is closed first, then the chosen definition is assigned to this user;
                // the call is made by subscribing, and its result is ignored.
                onPatrolDefinitionClick = { activity, patrolDefinition ->
                    activity.finish()
                    PatrolManager.getInstance().assignPatrol(patrolDefinition, user).subscribeOnceUI { }
                }
            }.startFrom(activity = this@PersonnelDashboardsActivity)
        }
    }
}
