/*
 * Gives the second element of a department pair as its display name.
 */
package com.pelvovik.core.android.activity

internal object EditDepartmentName : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>) = it.second ?:
                        "-"

}
