/*
 * Maps a User, its role and its operational status to Android string and drawable resource ids
 * used for labels, list icons and map markers. Status text and status icons come from extensions
 * on the nested Status enum, reached through the nullable operational field. The map marker is
 * assembled from separate icon, halo, compass and shadow lookups driven by the same onTask and
 * onDistress flags. The icon lookup hands maintainer and cleaner roles to private helpers that add
 * team-lead variants.
 */
package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Role
import com.pelvovik.core.android.model.entity.User

/**
 * The when has no else, so adding a Status constant fails to compile until it is mapped here.
 */
fun User.Operational.Status.stringResource(): Int = when(this){
    User.Operational.Status.UNAVAILABLE -> R.string.status_unavailable_enum
    User.Operational.Status.AVAILABLE -> R.string.status_available
    User.Operational.Status.ON_BREAK -> R.string.status_on_break_enum
    User.Operational.Status.ON_TASK -> R.string.user_operational_status_on_task
    User.Operational.Status.ON_INTERRUPTABLE_TASK -> R.string.user_operational_status_on_interruptable_task
    User.Operational.Status.NOT_LOGGED_IN -> R.string.status_logged_out
    User.Operational.Status.UNKNOWN -> R.string.unknown_label
}

/**
 * A null operational or null status yields status_unknown, which is a different string from the
 * unknown_label used for Status.UNKNOWN.
 */
fun User.statusStringResource(): Int = operational?.status?.stringResource() ?: R.string.status_unknown

fun User.roleStringResource(): Int = role.stringResource()

/**
 * The team-lead title is always loaded but only appended when isTeamLead; for example, role text R
 * plus title T gives "R (T)" for a lead and just "R" otherwise.
 */
fun User.roleDescription(context: Context): String {
    val roleName = context.getString(roleStringResource())
    val maybeTeamLead = context.getString(R.string.team_lead_title)
    return roleName + if (isTeamLead) " ($maybeTeamLead)" else ""
}

/**
 * operational?.status is nullable, so this calls the nullable-receiver overload below rather than
 * recursing.
 */
fun User.statusImageResource(): Int = operational?.status.statusImageResource()

/**
 * Null and UNKNOWN both reach else and share the aborted icon with NOT_LOGGED_IN.
 */
fun User.Operational.Status?.statusImageResource(): Int = when(this) {
    User.Operational.Status.UNAVAILABLE -> R.drawable.icon_status_unavailable
    User.Operational.Status.AVAILABLE -> R.drawable.icon_status_resolved
    User.Operational.Status.ON_BREAK -> R.drawable.icon_status_in_progress
    User.Operational.Status.ON_TASK -> R.drawable.icon_status_on_task
    User.Operational.Status.ON_INTERRUPTABLE_TASK -> R.drawable.icon_status_on_task_interuptable
    User.Operational.Status.NOT_LOGGED_IN -> R.drawable.icon_status_aborted
    else -> R.drawable.icon_status_aborted
}



/**
 * Branches are tried top to bottom, so a user matching several role flags gets the first match,
 * e.g. supervisor-or-higher beats responder; users matching none get the plain responder icon.
 */
fun User.iconImageResource(): Int = when {
	isSupervisorOrHigher -> {
		if (isTeamLead) R.drawable.icon_personnel_operator_lead
		else R.drawable.icon_personnel_operator
	}
	isResponder -> {
		if (isTeamLead) R.drawable.icon_personnel_responder_lead
		else R.drawable.icon_personnel_responder
	}
	isGuard -> {
        if (isTeamLead) R.drawable.icon_personnel_guard_lead
		else R.drawable.icon_personnel_guard
	}
    isCleaner -> {
        if (isTeamLead) R.drawable.icon_personnel_cleaner_lead
        else R.drawable.icon_personnel_cleaner
    }
	else -> R.drawable.icon_personnel_responder
}

// make sure the cases follow the hexagon/compass/haloImage enum code
fun User.mapIconImageResource(
	onTask: Boolean = false,
	onDistress: Boolean = false
): Int {
	// Reads role once into a local so every nested when compares the same value.
	val role = role
	return when {
		// Distress is tested before task alone, so both flags true picks the hexagon emergency
		// set.
		onDistress && onTask ->
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_operator_hexagon_emergency
				Role.SUPERVISOR -> R.drawable.icon_operator_hexagon_emergency
				Role.MANAGER -> R.drawable.icon_operator_hexagon_emergency
                Role.MAINTAINER -> R.drawable.icon_maintainer_hexagon_emergency
				Role.RESPONDER -> R.drawable.icon_responder_hexagon_emergency
				Role.GUARD -> R.drawable.icon_guard_hexagon_emergency
				Role.DRIVER -> R.drawable.icon_responder_hexagon_emergency
				else -> R.drawable.icon_customer_hexagon_emergency
			}
		// Maintainer has no team-lead variant in this branch, and CLEANER has no case, so it takes
		// the customer distress icon.
		onDistress -> // when !onTask
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_operator_round_emergency
				Role.SUPERVISOR -> R.drawable.icon_operator_round_emergency
				Role.MANAGER -> R.drawable.icon_operator_round_emergency
                Role.MAINTAINER -> R.drawable.icon_maintainer_round_emergency
				Role.RESPONDER -> R.drawable.icon_distress_responder
				Role.GUARD -> R.drawable.icon_distress_guard
				Role.DRIVER -> R.drawable.icon_distress_responder
				else -> R.drawable.icon_distress_customer
			}
		onTask -> // !onDistress
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_operator_hexagon
				Role.SUPERVISOR -> R.drawable.icon_operator_hexagon
				Role.MANAGER -> R.drawable.icon_operator_hexagon
                // Here onDistress is false, so the helper returns a hexagon maintainer icon, with
                // the lead variant when isTeamLead.
                Role.MAINTAINER -> mapMaintainerIconImageResource(onTask, onDistress)
				Role.RESPONDER -> R.drawable.icon_responder_hexagon
				Role.GUARD -> R.drawable.icon_guard_hexagon
				Role.DRIVER -> R.drawable.icon_responder_hexagon
                // Passing onTask true makes the helper return a hexagon cleaner icon.
                Role.CLEANER -> mapCleanerIconImageResource(onTask)
				else -> R.drawable.icon_customer_haxagon
			}
		else -> // !onTask && !onDistress
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_operator
				Role.SUPERVISOR -> R.drawable.icon_operator
				Role.MANAGER -> R.drawable.icon_operator
                // With both flags false the helper returns the round maintainer icon or its lead
                // variant.
                Role.MAINTAINER -> mapMaintainerIconImageResource(onTask, onDistress)
				Role.RESPONDER -> R.drawable.icon_responder
				Role.GUARD -> R.drawable.icon_guard
				Role.DRIVER -> R.drawable.icon_responder
                Role.CLEANER -> mapCleanerIconImageResource(onTask)
				else -> R.drawable.icon_customer
			}
	}
}

// make sure the cases follow the haloImage/iconImage/compass enum code
fun User.mapHaloImageResource(
	onTask: Boolean = false,
	onDistress: Boolean = false
): Int =
	when {
		// Any distress ignores role; the overlay shape alone follows onTask.
		onDistress && onTask ->
			R.drawable.icon_hexagon_red_overlay
		// onTask is false on this path, so every role gets icon_red_overlay.
		onDistress -> // when !onTask
			when (onTask) {
				true -> R.drawable.icon_hexagon_red_overlay
				false -> R.drawable.icon_red_overlay
			}
		// MAINTAINER has no case here or below, so it gets the blue overlay shared with customers.
		onTask -> // !onDistress
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_hexagon_black_overlay
				Role.SUPERVISOR -> R.drawable.icon_hexagon_black_overlay
				Role.MANAGER -> R.drawable.icon_hexagon_black_overlay
				Role.RESPONDER -> R.drawable.icon_hexagon_purple_overlay
				Role.GUARD -> R.drawable.icon_hexagon_orange_overlay
				Role.DRIVER -> R.drawable.icon_hexagon_purple_overlay
                Role.CLEANER -> R.drawable.icon_hexagon_cleaner_overlay
				else -> R.drawable.icon_hexagon_blue_overlay
			}
		else -> // !onTask && !onDistress
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_black_overlay
				Role.SUPERVISOR -> R.drawable.icon_black_overlay
				Role.MANAGER -> R.drawable.icon_black_overlay
				Role.RESPONDER -> R.drawable.icon_dark_purple_overlay
				Role.GUARD -> R.drawable.icon_orange_overlay
				Role.DRIVER -> R.drawable.icon_dark_purple_overlay
                Role.CLEANER -> R.drawable.icon_round_cleaner_overlay
				else -> R.drawable.icon_blue_overlay
			}
	}

// make sure the cases follow the haloImage/iconImage/compass enum code
fun User.mapCompassImageResource(onDistress: Boolean = false): Int =
	when {
		// Distress overrides role; there is no onTask parameter, so the compass does not change
		// shape with the task state.
		onDistress -> R.drawable.icon_distress_compass
		else ->
			when (role) {
				Role.SECURITY_COMPANY_MANAGER -> R.drawable.icon_operator_compass
				Role.SUPERVISOR -> R.drawable.icon_operator_compass
				Role.MANAGER -> R.drawable.icon_operator_compass
				Role.RESPONDER -> R.drawable.icon_responder_compass
				Role.GUARD -> R.drawable.icon_guard_compass
				Role.DRIVER -> R.drawable.icon_responder_compass
                Role.CLEANER -> R.drawable.icon_cleaner_compass
				else -> R.drawable.icon_customer_compass
			}
	}

/**
 * Depends only on onTask: hexagon shadow for tasks, larger circle otherwise, for every role.
 */
fun User.mapShadowImageResource(onTask: Boolean = false): Int =
    when(onTask){
        true -> R.drawable.icon_hexagon_shadow
        false -> R.drawable.icon_shadow_bigger_circle
    }

/**
 * Chooses shape from onTask and the lead variant from isTeamLead, giving four possible icons.
 */
private fun User.mapCleanerIconImageResource(onTask: Boolean = false): Int =
    when(onTask) {
        true -> when {
            isTeamLead -> R.drawable.icon_cleaner_lead_hexagon
            else -> R.drawable.icon_cleaner_hexagon
        }
        false -> when {
            isTeamLead -> R.drawable.icon_cleaner_lead
            else -> R.drawable.icon_cleaner
        }
    }

/**
 * onDistress has no default, so callers must always pass it, positionally after onTask or by name.
 */
private fun User.mapMaintainerIconImageResource(
    onTask: Boolean = false,
    onDistress: Boolean
): Int =
    when {
        // Distress is checked first; inside it onTask picks hexagon versus round, and isTeamLead
        // picks the lead variant.
        onDistress -> when(onTask) {
            true -> when {
                isTeamLead -> R.drawable.icon_maintainer_lead_hexagon_emergency
                else -> R.drawable.icon_maintainer_hexagon_emergency
            }
            false -> when {
                isTeamLead -> R.drawable.icon_maintainer_lead_round_emergency
                else -> R.drawable.icon_maintainer_round_emergency
            }
        }
        else -> when(onTask){
            true -> when {
                isTeamLead -> R.drawable.icon_maintainer_lead_haxagon
                else -> R.drawable.icon_maintainer_hexagon
            }
            false -> when {
                isTeamLead -> R.drawable.icon_maintainer_lead_round
                else -> R.drawable.icon_maintainer_round
            }
        }
    }
