/*
 * Draws a site's boundary as a dotted, filled, clickable polygon that becomes thicker and solid
 * when selected; a boundary without points draws nothing.
 */
package com.pelvovik.core.android.maps

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Site

fun Artist.drawSite(site: Site) {
    site
            .boundary
            ?.points
            ?.let { drawPolygon(it, R.color.map_site_stroke, R.color.map_site_fill, dotPattern) }
            ?.also { polygon ->
                addClickableItem(polygon)
                // -60 keeps sites beneath regions at -10 and patrol routes at -35 and -52.
                polygon.zIndex(-60f)
                //if selected, make the line thicker and solid
                if (isSelected()) {
                    polygon.width(widthFat)
                    polygon.pattern(null)
                }
            }
}
