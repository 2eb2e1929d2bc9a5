/*
 * Holds a patrol location with the icon and optional label used to draw its marker.
 */
package com.pelvovik.core.android.maps

import androidx.annotation.DrawableRes
import com.pelvovik.core.android.model.entity.PatrolDefinition

data class MapPatrolLocation(
        val patrolLocation: PatrolDefinition.PatrolLocation,
        @DrawableRes val icon: Int,
        val number: Int? = null)
