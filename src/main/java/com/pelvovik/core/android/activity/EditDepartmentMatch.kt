/*
 * Matches a department pair when its second element contains the search string, comparing
 * case-sensitively.
 */
package com.pelvovik.core.android.activity

internal object EditDepartmentMatch : (Pair<String, String>, String) -> Boolean {
    override fun invoke(it: Pair<String, String>, itNeedle: String) = it.second.contains(itNeedle)

}
