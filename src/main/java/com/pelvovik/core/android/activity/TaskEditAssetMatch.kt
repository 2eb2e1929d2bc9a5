/*
 * Search predicate for the asset picker, which passes the typed needle to Asset.matches.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.Asset

object TaskEditAssetMatch : (Asset, String) -> Boolean {
    override fun invoke(it: Asset, needle: String) = it.matches(needle)
}
