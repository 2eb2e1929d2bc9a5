/*
 * Holds a fixed set of 34 read-only boolean flags as one immutable value, with no logic beyond
 * what a Kotlin data class generates.
 */
package com.pelvovik.core.android.model.entity

/**
 * No parameter has a default, so every construction must supply all 34 flags, and changes go
 * through copy. Equality and hashCode compare every flag. No check ties flags together, so any
 * combination can be built, including both displayAllSites and displayMySiteOnly set to true.
 */
data class ExternalAppConfiguration(
    val permitsNotifications: Boolean,
    val permitsLocations: Boolean,
    val permitsRegions: Boolean,
    val regionIsLocationBased: Boolean,
    val manageAssets: Boolean,
    val manageOwnAssets: Boolean,
    val assetsCanHaveTasks: Boolean,
    val showHomeScreenSurface: Boolean,
    val personnelFeedAvailable: Boolean,
    val newsFeedAvailable: Boolean,
    val incidentReportAvailable: Boolean,
    val incidentReportIsSimple: Boolean,
    val incidentsCanHaveTasks: Boolean,
    val displayAllSites: Boolean,
    val displayMySiteOnly: Boolean,
    val displayZones: Boolean,
    val showNearbyUsers: Boolean,
    val allowFilteringOnHomeScreen: Boolean,
    val showTasksFeed: Boolean,
    val allowTasksFeed: Boolean,
    val showTasksDownload: Boolean,
    val allowTasksDownload: Boolean,
    val messagesRestrictedToAccount: Boolean,
    val allowAttendanceTracking: Boolean,
    val allowPaymentCardManagement: Boolean,
    val disableRequestTransport: Boolean,
    val reducedTaskCreationInputs: Boolean,
    val phoneCallsShouldUseOperationsNumber: Boolean,
    val allowsPatrols: Boolean,
    val allowVirtualPatrols: Boolean,
    val eventsAreNotRegionBased: Boolean,
    val allowsGeneralTaskCreation: Boolean,
    val allowsUserProfileEditing: Boolean,
    val usesBasicPatrolInterface: Boolean
)
