/*
 * Holds one risk assessment as nullable fields: consequence and likelihood scales, a rating, and
 * free-text context, description and default recommendation.
 */
package com.pelvovik.core.android.model.entity

data class Risk(
    val consequence: Consequence? = null,
    val context: String? = null,
    val likelihood: Likelihood? = null,
    val rating: Rating? = null,
    val defaultRecommendation: String? = null,
    val description: String? = null
) {
    /**
     * Each enum here is declared mildest first, so ordinal order rises with severity.
     */
    enum class Consequence {
        INSIGNIFICANT,
        MINOR,
        MODERATE,
        MAJOR,
        SEVERE
    }

    enum class Likelihood {
        RARE,
        UNLIKELY,
        POSSIBLE,
        LIKELY,
        ALMOST_CERTAIN
    }

    enum class Rating {
        LOW,
        MEDIUM,
        HIGH,
        EXTREME
    }
}
