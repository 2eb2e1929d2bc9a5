/*
 * Maps a string pair to its second value, ignoring the first.
 */
package com.pelvovik.core.android.activity

internal object CategoryName : Function1<Pair<String, String>, String> {
    override fun invoke(it: Pair<String, String>) = it.second
}
