/*
 * Gives a site's name for display, or "-" when the name is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

internal object EditSiteName : (Site) -> String {
    override fun invoke(it: Site) = it.name ?: "-"

}
