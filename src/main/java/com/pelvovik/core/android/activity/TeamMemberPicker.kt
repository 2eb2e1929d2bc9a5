/*
 * Opens a picker of non-lead team members and, once one is chosen, starts a new attendance screen
 * for that person. The list is narrowed by the role of the user given at construction, then handed
 * to PickItemActivity.WithChoices together with adapters for the name, role, photo and row layout.
 */
package com.pelvovik.core.android.activity

import android.widget.LinearLayout
import android.widget.TextView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.roleStringResource
import com.pelvovik.core.android.model.extensions.statusImageResource
import com.pelvovik.core.android.service.UserManager
import com.pelvovik.core.android.util.glideBindOrGone
import com.pelvovik.core.android.util.setTextOrGone
import de.hdodenhof.circleimageview.CircleImageView

internal class TeamMemberPicker(
    private val user: User?,
    private val activity: AttendanceTrackingActivity
) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        // Team leads are always excluded, whatever the role of the selecting user.
        val allAttendance = UserManager.getInstance().users.filter { it.isTeamLead.not() }

        // Branches are checked in order, so the first matching role wins: a user flagged as both
        // cleaner and guard sees only cleaners. A null user, or one with none of these roles, gets
        // an empty list.
        val filteredBySelectedUser = when {
            user?.isCleaner ?: false -> allAttendance.filter { it.isCleaner }
            user?.isMaintainer ?: false -> allAttendance.filter { it.isMaintainer }
            user?.isResponder ?: false -> allAttendance.filter { it.isResponder }
            user?.isDriver ?: false -> allAttendance.filter { it.isDriver }
            user?.isGuard ?: false -> allAttendance.filter { it.isGuard }
            user?.isSupervisorOrHigher ?: false -> allAttendance

            else -> listOf()
        }

        PickItemActivity.WithChoices(filteredBySelectedUser).apply {
            title =
                activity.getString(R.string.title_select_team_member)
            adapter = { user -> user.displayName() }
            subTextAdapter = { user -> activity.getString(user.roleStringResource()) }
            imageAdapter = { user -> user.general?.photoUrl }
            // Only the first chosen entry starts the attendance screen.
            onSuccess = { AttendanceTrackingActivity.Builder(chosen.first()).startFrom(activity) }
            matchesText = { it, string ->
                it.displayName().contains(string, true)
            }
            layoutResId = R.layout.list_attendance_personnel_picker
            // Binds each row: highlights it when the user is chosen, fills in the name and role,
            // and sets the status icon and photo.
            decorator = { user, view ->
                val container = view.findViewById<LinearLayout>(R.id.container)
                container.isSelected = chosen.contains(user)

                view.findViewById<TextView>(R.id.textView).text = adapter(user)

                val subtitle = view.findViewById<TextView>(R.id.subTextView)
                subtitle.setTextOrGone(subTextAdapter(user))

                view.findViewById<CircleImageView>(R.id.statusImageView)
                    .setImageResource(user.statusImageResource())

                with(view.findViewById<CircleImageView>(R.id.imageView)) {
                    glideBindOrGone(imageAdapter(user))
                }
                if (imageBorderAdapter(user).not()) {
                    val imageView = view.findViewById<CircleImageView>(R.id.imageView)
                    imageView.borderWidth = 0
                }
            }
        }.startFrom(activity)
    }
}
