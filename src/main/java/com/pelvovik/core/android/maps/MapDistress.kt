/*
 * Draws a distress through the Artist and layers it by z-index: the line and ETA lozenge at -25,
 * compass -23, shadow -22, halo -21 and marker -20. With a responder, both users are drawn
 * expanded, and a dashed, animated line joins the responder to the initiator with the ETA lozenge
 * at the responder. Without one, only the initiator is drawn, collapsed, with an animated halo. A
 * null initiator throws, and with a responder a missing location for either user throws.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress

fun Artist.drawDistress(distress: Distress) {
    val me = distress.distressee
    val responder = distress.responder

    if (me == null) {
        throw Exception("Null initiator trying to draw distress.")
    }

    if (responder != null) {
        // The whole distress is expanded, both initiator and responder icons should have highlights on them.

        addClickableItem(drawMarkerForUser(me, onTask = true, onDistress = true), me)
        zIndex(-20f)

        // me
        drawShadowForUser(me, onTask = true)
        zIndex(-22f)

        drawCompassIfUserIsMe(me, onDistress = true)?.let { it.zIndex(-23f) }

        // A halo is added only when the whole distress or this particular user is selected.
        if (isSelected() || isSelected(me)) {
            drawHaloForUser(me, onTask = true, onDistress = true)?.zIndex(-21f)
        }

        addClickableItem(drawMarkerForUser(responder, onTask = true, onDistress = true), responder)
        zIndex(-20f)

        // responder
        drawShadowForUser(responder, onTask = true)
        zIndex(-22f)
        drawCompassIfUserIsMe(responder, onDistress = true)?.let { it.zIndex(-23f) }

        if (isSelected() || isSelected(responder)) {
            drawHaloForUser(responder, onTask = true, onDistress = true)?.zIndex(-21f)
        }

        // line
        val meLocation = me.operational?.location?.point ?: throw Exception ("Initiator location null.")
        val responderLocation = responder.operational?.location?.point ?: throw Exception ("Responder location null.")
        // Runs from the responder to the initiator in the fat width with the dash pattern.
        val line = drawLine(responderLocation, meLocation, resId = R.color.map_distress_line, strokeWidth = widthFat, pattern = dashPattern)
        line.zIndex(-25f)

        // eta lozenge
        val lozenge = drawLozenge(responderLocation, text = distress.displayEta())
        lozenge.zIndex(-25f)

        // animation
        addAnimationItem(any = line)

        // click manager
        addClickableItem(line)
        addClickableItem(lozenge)
    } else {
        // I'm just the initiator, so show my location in collapsed state.

        addClickableItem(drawMarkerForUser(me, onTask = false, onDistress = true))
        zIndex(-20f)
        drawShadowForUser(me, onTask = false)
        zIndex(-22f)
        drawCompassIfUserIsMe(me, onDistress = true)?.let { it.zIndex(-23f) }

        // The non-null assertion throws if drawHaloForUser returns null.
        val halo = drawHaloForUser(me, onTask = false, onDistress = true)!!
        addAnimationItem(any = halo)
        halo.zIndex(-21f)
        addClickableItem(halo)
    }
}
