/*
 * Maps dashboard types to icon and label resources and derives the dashboards to show from a
 * user's list of services.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.DashboardType
import com.pelvovik.core.android.model.entity.User.Details.Service
import com.pelvovik.core.android.util.addOrReplace

/**
 * The when must cover every DashboardType, so a new constant needs an icon here and a label below
 * before the code compiles.
 */
fun DashboardType.imageResource(): Int {
    return when (this) {
        DashboardType.PERSONNEL -> R.drawable.icon_personnel
        DashboardType.CLEANING -> R.drawable.icon_general_task
        DashboardType.SITE_PATROL -> R.drawable.ic_icon_patrol_site
        DashboardType.MAINTENANCE -> R.drawable.ic_icon_maintainance
        DashboardType.SECURITY -> R.drawable.service_security
    }
}

fun DashboardType.stringResource(): Int {
    return when (this) {
        DashboardType.PERSONNEL -> R.string.personnel_label
        DashboardType.CLEANING -> R.string.service_cleaning_general
        DashboardType.SITE_PATROL -> R.string.service_patrol_single_site
        DashboardType.MAINTENANCE -> R.string.service_general_maintenance
        DashboardType.SECURITY -> R.string.visitor_type_security
    }
}

/**
 * Each patrol variant maps to SITE_PATROL, and services without a dashboard map to null and are
 * dropped. PERSONNEL is passed to addOrReplace and distinct removes repeats, so [PATROL_ARMED,
 * PATROL_CANINE, CLEANING] yields SITE_PATROL only once. A null list short-circuits the safe-call
 * chain to an empty list, so PERSONNEL is not added in that case.
 */
fun List<Service>?.dashboardServices(): List<DashboardType> {
    return this?.map {
        when (it) {
            Service.PATROL_SINGLE_SITE, Service.PATROL_MULTISITE, Service.PATROL_CANINE, Service.PATROL_ARMED -> DashboardType.SITE_PATROL
            Service.CLEANING -> DashboardType.CLEANING
            Service.MAINTENANCE -> DashboardType.MAINTENANCE
            Service.SECURITY -> DashboardType.SECURITY
            else -> null
        }
    }?.filterNotNull()?.addOrReplace(DashboardType.PERSONNEL)?.distinct() ?: emptyList()
}
