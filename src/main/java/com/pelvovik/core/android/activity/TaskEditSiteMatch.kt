/*
 * Search predicate for the site picker, which passes the typed needle to Site.matches.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

object TaskEditSiteMatch : (Site, String) -> Boolean {
    override fun invoke(it: Site, needle: String) = it.matches(needle)
}
