/*
 * Groups application configuration switches into one immutable value of Boolean flags; as a Kotlin
 * data class it gets value equality, copy and toString from its constructor properties, so
 * changing one flag means calling copy with that named argument.
 */
package com.pelvovik.core.android.model.entity

/**
 * Every property is a required Boolean with no default, so callers must supply all flags, and
 * named arguments keep adjacent flags from being swapped silently. No checks run, so overlapping
 * pairs such as displayAllSites and displayMySiteOnly may both be true.
 */
data class AppConfigurationFlags(
    val permitsNotifications: Boolean,
    val permitsLocations: Boolean,
    val permitsRegions: Boolean,
    val regionIsLocationBased: Boolean,  //a user's regions are based on them being in one of their assigned locations
    val userMessagesAvailable: Boolean,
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
