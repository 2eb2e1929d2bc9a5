/*
 * Draws the map layers for one user on an Artist: icon marker, shadow, compass and, when selected,
 * a half-transparent halo. For the current user, each helper first swaps in the device location
 * from LocationManager and returns null when there is none. Each layer passes drawMarker a fixed
 * float that steps down by one from marker to halo, shadow and compass. That float is 10 higher
 * for the current user, such as -30 against -40 for the marker. drawUser is the entry point that
 * draws all the layers in order.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.extensions.mapCompassImageResource
import com.pelvovik.core.android.model.extensions.mapHaloImageResource
import com.pelvovik.core.android.model.extensions.mapIconImageResource
import com.pelvovik.core.android.model.extensions.mapShadowImageResource
import com.pelvovik.core.android.service.LocationManager

fun Artist.drawMarkerForUser(u: User, onTask: Boolean, onDistress: Boolean = false): Any? {
    // The elvis return leaves the whole function, so the current user gets no marker until the
    // device reports a location.
    val user = if (u.isMe) u.withLocation(LocationManager.getInstance().myLocation ?: return null) else u
    val point = user.point ?: return null
    return drawMarker(
            point,
            user.mapIconImageResource(onTask, onDistress), if (user.isMe) -30f else -40f
    )
}

/**
 * Throws when the user has no point, unlike the marker and shadow helpers, which return null. For
 * the current user it returns null, like the shadow, until the device has a location.
 */
fun Artist.drawHaloForUser(u: User, onTask: Boolean, onDistress: Boolean = false): Any? {
    val user = if (u.isMe) u.withLocation(LocationManager.getInstance().myLocation ?: return null) else u
    val point = user.point ?: throw Exception("No location for user.")
    return drawMarker(
            point,
            user.mapHaloImageResource(onTask, onDistress), if (user.isMe) -31f else -41f
    ).apply { alpha(0.5f) }
}

fun Artist.drawShadowForUser(u: User, onTask: Boolean): Any? {
    val user = if (u.isMe) u.withLocation(LocationManager.getInstance().myLocation ?: return null) else u
    val point = user.point ?: return null
    return drawMarker(
            point,
            user.mapShadowImageResource(onTask),
            if (user.isMe) -32f else -42f
    )
}

// The bearing comes from the reported location, the position from the user itself.
fun Artist.drawCompassForUser(user: User, onDistress: Boolean = false) =
         user.operational?.location?.point?.bearing?.let { bearing ->
             user.point?.let { point ->
                drawMarker(
                        point,
                        user.mapCompassImageResource(onDistress),
                        if (user.isMe) -33f else -43f,
                        0.5f,
                        0.85f
                ).apply { rotation(bearing.toFloat()) }
             }
         }

fun Artist.drawCompassIfUserIsMe(user: User, onDistress: Boolean = false) =
        if (!user.isMe) null else LocationManager.getInstance().myLocation?.let { drawCompassForUser(
                user.withLocation(it),
                onDistress
        ) }

fun Artist.drawUser(user: User) {
    // Users without a reported operational point are skipped, the current user included, even
    // though the helpers would use the device location for them.
    if (user.operational?.location?.point == null) return

    val onTask = user.isOnTask
    // Only the marker is registered as clickable; the shadow, compass and halo are not.
    drawMarkerForUser(user, onTask).let { addClickableItem(it) }
    drawShadowForUser(user, onTask)

    drawCompassForUser(user)

    if (isSelected()) drawHaloForUser(user, onTask)
}
