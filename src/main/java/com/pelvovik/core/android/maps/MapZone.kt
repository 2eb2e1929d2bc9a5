/*
 * Draws a zone boundary as a dotted polygon coloured by its current risk. The polygon is
 * clickable, stacked by risk rating, and drawn thick and solid when the Artist reports it
 * selected.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.model.entity.Risk
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.model.extensions.mapFillColorResource
import com.pelvovik.core.android.model.extensions.mapStrokeColorResource

fun Artist.drawZone(zone: Zone) {
    val points = zone.boundary?.points ?: return
    // A zone with no current risk is coloured and stacked as LOW.
    val risk = zone.currentRisk ?: Risk(rating = Risk.Rating.LOW)
    drawPolygon(
            points,
            risk.mapStrokeColorResource(),
            risk.mapFillColorResource(),
            dotPattern
    ).apply {
        addClickableItem(this)

        // Higher risk zones are drawn above lower risk ones.
        zIndex(
                when (risk.rating) {
                    Risk.Rating.EXTREME -> -70.0f
                    Risk.Rating.HIGH -> -70.1f
                    Risk.Rating.MEDIUM -> -70.2f
                    else -> -70.3f
                }
        )

        // The label is needed because inside apply, this is the polygon, not the Artist.
        if (this@drawZone.isSelected()) {
            width(widthFat)
            pattern(null)
        }
    }
}
