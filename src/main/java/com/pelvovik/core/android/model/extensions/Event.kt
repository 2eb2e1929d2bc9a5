/*
 * Turns events and their nested detail records into Android resources for maps and detail screens.
 * Colors, marker icons and halos each pick a news or an incident variant, while enum helpers
 * return string ids that the displayMultiline functions resolve through a Context. The multiline
 * functions build text for sources, involved people, recommendations and companies, and use the
 * Context only to read and format strings. Stroke and fill colors test general?.isNewsItem,
 * whereas the marker helpers test isNews.
 */
package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.R.drawable
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.Event.Details.Recommendation.Audience.*
import com.pelvovik.core.android.model.entity.Event.Publishing.Status.*
import com.pelvovik.core.android.util.joinNotNullOrBlank

fun Event.mapStrokeColorResource(): Int =
    if (general?.isNewsItem == true) {
        R.color.map_news_item_stroke
    } else {
        R.color.map_incident_stroke
    }

fun Event.mapFillColorResource(): Int =
    if (general?.isNewsItem == true) {
        R.color.map_news_item_fill
    } else {
        R.color.map_incident_fill
    }

/**
 * isArea is checked before isPath, so an event that is both gets an area marker. lowDetail only
 * matters for areas: a news area with lowDetail true gets the news area marker, and with false the
 * news single marker; paths get a first-point marker and everything else a single marker.
 */
fun Event.mapIconImageResource(lowDetail: Boolean = false): Int = when {
    isArea -> if (isNews) if (lowDetail) {
        drawable.icon_news_area_location_marker
    } else {
        drawable.icon_news_single_location_marker
    } else {
        if (lowDetail) {
            drawable.icon_incident_area_location_marker
        } else {
            drawable.icon_incident_single_location_marker
        }
    }
    isPath -> if (isNews) {
        drawable.icon_news_1st_location_marker
    } else {
        drawable.icon_incident_1st_location_marker
    }
    else -> if (isNews) {
        drawable.icon_news_single_location_marker
    } else {
        drawable.icon_incident_single_location_marker
    }
}

fun Event.mapHaloImageResource(): Int =
    if (isNews) {
        drawable.icon_news_marker_highlight
    } else {
        drawable.icon_incident_marker_highlight
    }

fun Event.mapSubsequentIconImageResource(): Int =
    if (isNews) {
        drawable.icon_news_subsequent_location_marker
    } else {
        drawable.icon_incident_subsequent_location_marker
    }

fun Event.mapSubsequentHaloImageResource(): Int =
    if (isNews) {
        drawable.icon_round_news_overlay
    } else {
        drawable.icon_round_incident_overlay
    }

fun Event.General.SeverityRating.stringResource(): Int =
    when (this) {
        Event.General.SeverityRating.VERY_HIGH -> R.string.severity_rating_very_high
        Event.General.SeverityRating.HIGH -> R.string.severity_high
        Event.General.SeverityRating.MEDIUM -> R.string.risk_medium
        Event.General.SeverityRating.LOW -> R.string.severity_rating_low
        Event.General.SeverityRating.VERY_LOW -> R.string.severity_rating_very_low
        Event.General.SeverityRating.NOT_RATED -> R.string.severity_rating_not_rated
    }

fun Event.Publishing.Distribution.stringResource(): Int =
    when (this) {
        // Unlike the other enum helpers here, this one keeps an else branch that returns the
        // unknown label.
        Event.Publishing.Distribution.CLIENT_CONTACT -> R.string.clients_label
        Event.Publishing.Distribution.CLIENT_ALL -> R.string.business_clients_title
        Event.Publishing.Distribution.PUBLIC -> R.string.all_personnel_and_customers_label
        Event.Publishing.Distribution.INTERNAL -> R.string.distribution_Internal_enum
        Event.Publishing.Distribution.MANAGER -> R.string.distribution_Manager
        else -> R.string.unknown_label
    }

/**
 * Has no else branch, so adding a Status constant stops this from compiling until it is mapped;
 * the Audience helper below behaves the same.
 */
fun Event.Publishing.Status.stringResource(): Int =
    when (this) {
        DRAFT -> R.string.event_status_draft_enum
        READY_FOR_APPROVAL -> R.string.event_status_ready_for_approval_enum
        PUBLISHED -> R.string.event_status_published_enum
        UPDATED -> R.string.event_status_updated_enum
    }

fun Event.Details.Recommendation.Audience.stringResource(): Int =
    when (this) {
        INTERNAL_AUDIENCE -> R.string.label_audience_internal_enum
        CLIENT_AUDIENCE -> R.string.audience_client_label
        PUBLIC_AUDIENCE -> R.string.label_audience_public
    }

/**
 * Fills the format with first name, last name, job role and company name in that order;
 * Context.getString formats with String.format, which writes any null argument as the text null.
 */
fun Event.Details.Sources.Reporter.displayMultiline(context: Context) =
    context.getString(
        R.string.event_source_reporter_multiline,
        firstName, lastName, jobRole, companyName
    )

fun Event.Details.Sources.Website.displayMultiline(context: Context) =
    context.getString(R.string.company_colon_value_newline_website_value_label, companyName, url)

fun Event.Details.InvolvedPerson.displayMultiline(context: Context): String {
    // Position and company lines are built only for non-blank values; otherwise null takes their
    // place in the list, so a blank companyName leaves just the name line and, if present, the
    // position line.
    val positionString = jobRole?.let {
        if (it.isNotBlank()) context.getString(R.string.event_involved_person_multiline_position, it) else null
    }
    val companyString = companyName?.let {
        if (it.isNotBlank()) context.getString(R.string.company_colon_value_label, it) else null
    }

    // The involvement-and-name line always comes first, followed by position and company,
    // separated by newlines.
    return listOf(
        context.getString(
            R.string.event_involved_person_multiline_involvement_and_name,
            involvement,
            firstName,
            lastName
        ),
        positionString,
        companyString
    ).joinNotNullOrBlank("\n")
}

/**
 * The audience is turned into its localized label before formatting; a null audience passes null
 * as the first value.
 */
fun Event.Details.Recommendation.displayMultiline(context: Context) =
    context.getString(
        R.string.colon_seperated_values_label,
        audience?.stringResource()?.let { context.getString(it) },
        description
    )

/**
 * Returns the company name unchanged, with no Context needed.
 */
fun Event.Details.Company.displayMultiline() = name
