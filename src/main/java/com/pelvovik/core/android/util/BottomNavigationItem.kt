/*
 * Holds one bottom navigation entry: its title and icon resources, plus an optional fragment and
 * click handler.
 */
package com.pelvovik.core.android.util

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

data class BottomNavigationItem(
    val id: Int,
    @StringRes val title: Int,
    @DrawableRes val icon: Int,
    val fragment: Fragment? = null,
    val onClick: (() -> Boolean)? = null
)
