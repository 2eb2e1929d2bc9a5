/*
 * Site label, which shows a dash when the name is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Site

object TaskEditSiteName : (Site) -> String {
    override fun invoke(it: Site): String = it.name ?: "-"
}
