/*
 * Maps a Risk's rating, likelihood and consequence to Android color and string resource IDs for
 * map zones and labels. Each label mapping comes in two forms: one on the enum itself, which
 * covers exactly its values, and one on Risk, which reads the nullable property and returns an
 * unknown string when it is null. The returned Int values are resource IDs, not colors or text, so
 * they must be resolved through Android resources before use.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Risk

/**
 * Any rating other than EXTREME, HIGH or MEDIUM falls to the low stroke color, and that includes
 * LOW and a null rating.
 */
fun Risk.mapStrokeColorResource(): Int = when (rating) {
    Risk.Rating.EXTREME -> R.color.map_zone_extreme_stroke
    Risk.Rating.HIGH -> R.color.map_zone_high_stroke
    Risk.Rating.MEDIUM -> R.color.map_zone_medium_stroke
    else -> R.color.map_zone_low_stroke
}

/**
 * Uses the same rating buckets as the stroke mapping, so a zone's fill and outline always show the
 * same severity level.
 */
fun Risk.mapFillColorResource(): Int = when (rating) {
    Risk.Rating.EXTREME -> R.color.map_zone_extreme_fill
    Risk.Rating.HIGH -> R.color.map_zone_high_fill
    Risk.Rating.MEDIUM -> R.color.map_zone_medium_fill
    else -> R.color.map_zone_low_fill
}

fun Risk.Consequence.stringResource(): Int = when(this) {
    Risk.Consequence.INSIGNIFICANT -> R.string.risk_impact_insignificant_enum
    Risk.Consequence.MAJOR -> R.string.risk_impact_major
    Risk.Consequence.MINOR -> R.string.risk_impact_minor
    Risk.Consequence.MODERATE -> R.string.risk_impact_moderate
    Risk.Consequence.SEVERE -> R.string.risk_impact_severe
}

/**
 * Same lookup as Likelihood.stringResource, but it works on the nullable property, so a risk
 * without a likelihood gets the unknown label instead of failing.
 */
fun Risk.likelihoodStringResource(): Int = when(likelihood) {
    Risk.Likelihood.ALMOST_CERTAIN -> R.string.risk_likelihood_almost_certain
    Risk.Likelihood.LIKELY -> R.string.risk_likelihood_likely
    Risk.Likelihood.POSSIBLE -> R.string.risk_likelihood_possible
    Risk.Likelihood.RARE -> R.string.risk_likelihood_rare
    Risk.Likelihood.UNLIKELY -> R.string.risk_likelihood_unlikely
    null -> R.string.risk_likelihood_unknown
}

fun Risk.Likelihood.stringResource(): Int = when(this) {
    Risk.Likelihood.ALMOST_CERTAIN -> R.string.risk_likelihood_almost_certain
    Risk.Likelihood.LIKELY -> R.string.risk_likelihood_likely
    Risk.Likelihood.POSSIBLE -> R.string.risk_likelihood_possible
    Risk.Likelihood.RARE -> R.string.risk_likelihood_rare
    Risk.Likelihood.UNLIKELY -> R.string.risk_likelihood_unlikely
}

/**
 * Nullable counterpart of Consequence.stringResource; a missing consequence maps to its own
 * unknown string, not the likelihood one.
 */
fun Risk.consequenceStringResource(): Int = when(consequence) {
    Risk.Consequence.INSIGNIFICANT -> R.string.risk_impact_insignificant_enum
    Risk.Consequence.MAJOR -> R.string.risk_impact_major
    Risk.Consequence.MINOR -> R.string.risk_impact_minor
    Risk.Consequence.MODERATE -> R.string.risk_impact_moderate
    Risk.Consequence.SEVERE -> R.string.risk_impact_severe
    null -> R.string.risk_consequence_unknown
}

fun Risk.Rating.stringResource(): Int = when(this) {
    Risk.Rating.LOW -> R.string.risk_rating_low
    Risk.Rating.HIGH -> R.string.risk_high
    Risk.Rating.EXTREME -> R.string.risk_extreme
    Risk.Rating.MEDIUM -> R.string.risk_medium
}

/**
 * Nullable counterpart of Rating.stringResource; unlike the color mappings, a null rating here is
 * labelled unknown rather than low.
 */
fun Risk.ratingStringResource(): Int = when(rating) {
    Risk.Rating.LOW -> R.string.risk_rating_low
    Risk.Rating.HIGH -> R.string.risk_high
    Risk.Rating.EXTREME -> R.string.risk_extreme
    Risk.Rating.MEDIUM -> R.string.risk_medium
    null -> R.string.risk_rating_unknown
}
