/*
 * Converts the external app configuration into the internal AppConfigurationFlags, copying most
 * values straight across and deriving two of them from other fields.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.model.entity.AppConfigurationFlags
import com.pelvovik.core.android.model.entity.ExternalAppConfiguration

fun ExternalAppConfiguration.toInternalType(): AppConfigurationFlags {
    // Arguments are positional, so their order has to follow the AppConfigurationFlags
    // constructor. The location flag is permitsLocations || (permitsRegions &&
    // regionIsLocationBased), since && binds tighter; for example false, true, true gives true.
    // The site flag is true only when displayAllSites is false, so with both set the result is all
    // sites true and my site false. permitsNotifications fills both the first and fifth slots.
    return AppConfigurationFlags(
        permitsNotifications,
        permitsLocations || permitsRegions && regionIsLocationBased,
        permitsRegions,
        regionIsLocationBased,
        permitsNotifications,
        manageAssets,
        manageOwnAssets,
        assetsCanHaveTasks,
        showHomeScreenSurface,
        personnelFeedAvailable,
        newsFeedAvailable,
        incidentReportAvailable,
        incidentReportIsSimple,
        incidentsCanHaveTasks,
        displayAllSites,
        !displayAllSites && displayMySiteOnly,
        displayZones,
        showNearbyUsers,
        allowFilteringOnHomeScreen,
        showTasksFeed,
        allowTasksFeed,
        showTasksDownload,
        allowTasksDownload,
        messagesRestrictedToAccount,
        allowAttendanceTracking,
        allowPaymentCardManagement,
        disableRequestTransport,
        reducedTaskCreationInputs,
        phoneCallsShouldUseOperationsNumber,
        allowsPatrols,
        allowVirtualPatrols,
        eventsAreNotRegionBased,
        allowsGeneralTaskCreation,
        allowsUserProfileEditing,
        usesBasicPatrolInterface
    )
}
