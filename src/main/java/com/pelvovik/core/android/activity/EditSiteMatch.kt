/*
 * Tests a site against a search string by delegating to its matches method.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

internal object EditSiteMatch : (Site, String) -> Boolean {
    override fun invoke(it: Site, itNeedle: String) = it.matches(itNeedle)

}
