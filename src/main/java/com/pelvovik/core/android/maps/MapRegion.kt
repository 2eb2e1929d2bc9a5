/*
 * Draws a region's boundary as a filled, clickable polygon at z-index -10; regions without
 * boundary points draw nothing.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Region

fun Artist.drawRegion(region: Region) {
    region
            .boundary
            ?.points
            ?.let { drawPolygon(it, R.color.map_region_stroke, R.color.map_region_fill, zIndex = -10f) }
            ?.also { addClickableItem(it, region) }
}
