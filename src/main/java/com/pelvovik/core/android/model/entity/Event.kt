package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.ActivityManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The information of a security event.
 *
 * @property details Contains more detailed information about the event
 * @property general General information for the event
 * @property locations Locations of the event
 * @property followupTasks Lists all the tasks
 * @property followupEvents Lists all the followup events
 * @property operational Contains logistical information for operators
 * @property publishing Contains information relating to the published / archived status
 * @property parentEvent The parent event
 */
data class Event(
    val details: Details? = null,
    val general: General? = null,
    val parentEventId: String? = null,
    val parentEvent: Event? = null,
    val locations: List<Location>? = null,
    val followupTasks: List<TaskItem>? = null,
    val followupEvents: List<Event>? = null,
    val operational: Operational? = null,
    val publishing: Publishing? = null,
    val _forApproval: Boolean = false,
    val _forCreation: Boolean = false
) {
    /**
     * Companies without a name are dropped; a missing details or company list gives an empty list.
     */
    val involvedCompanyNames get() = details?.involvedCompanies?.mapNotNull { it.name } ?: listOf()

    val isNews     get() = general?.isNewsItem == true

    /**
     * More than one location is treated as a path; a single location is not.
     */
    val isPath     get() = (locations?.size ?: 0) > 1

    /**
     * Only the first location decides whether the event is an area; with no locations it is false.
     */
    val isArea     get() = locations?.firstOrNull()?.isRegion ?: false

    /**
     * A blank id counts as no id, the same as null.
     */
    fun hasId() = !general?.id.isNullOrBlank()

    private fun eventDateString(date: Date) : String {
        // A new formatter is built on each call. Locale.US fixes English month abbreviations, e.g.
        // 14:05 03/Mar/2024, whatever the device language.
        val dateFormat = SimpleDateFormat("HH:mm dd/MMM/yyyy", Locale.US)
        return dateFormat.format(date)
    }

    fun lastUpdateDateString(): String =
        publishing?.lastUpdatedAt?.let(::eventDateString) ?: "-"

    fun statusDateString(useStartDate: Boolean = false): String {
        val now             = Date().time
        // A missing start defaults to one millisecond before now and a missing finish to one
        // after, so an event with neither time reads as in progress.
        val startDate       = general?.eventStartTime?.time  ?: now - 1
        val endDate         = general?.eventFinishTime?.time ?: now + 1
        val isCompleted     = endDate   <   now
        val isUpcoming      = startDate >   now
        // Start and finish are tested independently; if the finish precedes the start and both lie
        // in the future, the event counts as upcoming, because upcoming is checked first below.
        val isInProgress    = !isCompleted && !isUpcoming

        // The visible activity is preferred so the status text follows that activity's locale; the
        // application context is used when no activity is visible.
        val localisedContext = (ActivityManager.getInstance().visibleActivity ?: BaseApplication.instance)
        val localisedName = with(localisedContext) {
            when {
                isUpcoming      -> getString(R.string.event_status_upcoming_enum)
                isInProgress    -> getString(R.string.event_status_in_progress_enum)
                else            -> getString(R.string.status_completed)
            }
        }

        return when {
            // A missing time falls back to the current moment rather than a placeholder, so the
            // label never shows "-" the way lastUpdateDateString does.
            useStartDate -> "$localisedName | ${eventDateString(general?.eventStartTime ?: Date())}"
            else         -> "$localisedName | Updated:  ${eventDateString(publishing?.lastUpdatedAt ?: Date())}"
        }
    }


    /**
     * Returns true if the user can edit the event
     */
    fun canEditWith(app: App, user: User?): Boolean {
        // A version whose own id equals its publishedId is the published copy and is never
        // editable; this check runs before any role check, so even managers are refused.
        if (isPublishedVersion) return false
        // Company ids are compared before the null-user check, so a null user and an event with no
        // company id compare equal here and fall through to the null check below.
        if (general?.securityCompanyId != user?.general?.securityCompanyId) return false
        if (app != App.RESPONDER && app != App.OPERATOR) return false
        if(user == null) return false
        val userId = user.general?.id ?: return false
        val creatorId = general?.creator?.general?.id
        val assignedTo = operational?.assignedTo?.general?.id
        val isCreator = creatorId == userId
        // A null assignee never counts as assigned to someone else.
        val isOtherAssigned = assignedTo != userId && assignedTo != null
        val isFreeOrSelfAssigned = isCreator || !isOtherAssigned

        val distribution = publishing?.distribution
        val isInternal = distribution == Publishing.Distribution.INTERNAL
        val isPublished = publishing?.currentStatus == Publishing.Status.PUBLISHED

        if (user.isManager || user.isSecurityCompanyManager) return true
        if (user.isSupervisor && isInternal) return true
        // Responders need all three: internal distribution, not yet published, and either they
        // created the event or nobody else holds the assignment (unassigned counts as free).
        if (user.isResponder && isInternal && !isPublished && isFreeOrSelfAssigned) return true

        return false
    }

    /**
     * True for an editable working copy that already has a published counterpart.
     */
    fun hasAndIsNotPublishedVersion() = hasPublishedVersion() && !isPublishedVersion

    private fun hasPublishedVersion() = publishing?.publishedId != null

    /**
     * Two nulls compare equal, so an event with neither a published id nor an id counts as the
     * published version and canEditWith refuses it.
     */
    private val isPublishedVersion get() = publishing?.publishedId == general?.id

    val isPublished get() = publishing?.currentStatus == Publishing.Status.PUBLISHED

    val isArchived get() = general?.archived == true
    /**
     * Valid needs every required General field, a credibility of 0 (not rated: the report form
     * hides it and nothing sets it) to 5, at least one location, and a publishing block with both
     * status and distribution set.
     */
    val isValid: Boolean get() {
        val isGeneralValid = general?.run {
            !category.isNullOrBlank() &&
            !type.isNullOrBlank() &&
            !title.isNullOrBlank() &&
                credibility in 0..5 &&
            !descriptions?.publicDescription.isNullOrBlank() &&
                eventStartTime != null &&
                securityCompanyId != null &&
                securityCompanyName != null &&
                regionId != null &&
                creator != null
        } ?: return false
        return isGeneralValid
        && !locations.isNullOrEmpty()
        && (publishing?.let {
            it.currentStatus != null &&
            it.distribution != null
        } ?: false)
    }

    /**
     * General information for the event
     *
     * @property category The broad domain of the event
     * @property creator The user who created the event
     * @property descriptions The descriptions of the event
     * @property eventStartTime When the event started
     * @property eventFinishTime When the event finished
     * @property regionId What region the event is based in
     * @property securityCompanyId The company the event is associated with
     * @property securityCompanyName The company the event is associated with
     * @property severity The severity of the event
     * @property title The title of the event
     * @property type A sub type of a category
     */
    data class General(
        val archived: Boolean? = null,
        val category: String? = null,
        val creator: User? = null,
        val credibility: Int = 0,
        val descriptions: Descriptions? = null,
        val eventStartTime: Date? = null,
        val hidden: Boolean? = null,
        val id: String? = null,
        val isNewsItem: Boolean = false,
        val regionId: String? = null,
        val thumbnail: String? = null,
        val title: String? = null,
        val severityRating: SeverityRating = SeverityRating.NOT_RATED,
        val severity: String? = null,
        val type: String? = null,
        val eventFinishTime: Date? = null,
        val eventId: String? = null,
        val securityCompanyId: String? = null,
        val securityCompanyName: String? = null
    ) {
        /**
         * @property internalDescription A description of the event for internal use.
         * @property whatHappened Describes what has happened
         * @property whereHappened Describes where it has happened
         * @property whenHappened Describes when it has happened
         */
        data class Descriptions(
            val internalDescription:     String? = null,
            val whatHappened:          String? = null,
            val whereHappened:         String? = null,
            val whenHappened:          String? = null,
            val whyHappened:           String? = null,
            val howHappened:           String? = null,
            val whoHappened:           String? = null,
            val publicDescription:     String? = null
        )

        /**
         * NOT_RATED is the default and sorts first by ordinal, below VERY_LOW.
         */
        enum class SeverityRating {
            NOT_RATED,
            VERY_LOW,
            LOW,
            MEDIUM,
            HIGH,
            VERY_HIGH
        }
    }

    /**
     * Detailed information for the event
     * @property involvedCompanies The companies involved in the event
     * @property followUps The follow ups of the event
     * @property involvedAssets The assets involved in the event
     * @property recommendations The recommendations for the event
     * @property sources The websites and reporters associated with an event
     */
    data class Details(
        val followUps: List<FollowUp>? = null,
        val involvedAssets: List<Asset>? = null,
        val involvedCompanies: List<Company>? = null,
        val involvedPeople: List<InvolvedPerson>? = null,
        val media: List<MediaItem>? = null,
        val recommendations: List<Recommendation>? = null,
        val sources: Sources? = null
    ) {

        data class FollowUp(
            val general: User.General? = null,
            val details: User.Details? = null,
            val operational: User.Operational? = null,
            val description: String? = null,
            val dateToComplete: Date? = null
        )

        data class Company(
            val id: String? = null,
            val name: String? = null
        ) {
            /**
             * A company needs only a non-blank name; id may be absent.
             */
            val isValid get() = !name.isNullOrBlank()
        }

        data class InvolvedPerson(
            val firstName: String? = null,
            val lastName: String? = null,
            val jobRole: String? = null,
            val companyName: String? = null,
            val reliability: Int? = null,
            val involvement: String? = null
        ) {
            /**
             * Job role, company and reliability are optional for an involved person.
             */
            val isValid get() = !involvement.isNullOrBlank() &&
                !firstName.isNullOrBlank() &&
                !lastName.isNullOrBlank()
        }

        /**
         * @property mediaType Optional
         * @property name File name
         * @property description Description or file notes
         * @property url The URL of the file to display
         */
        data class MediaItem(
            val mediaType: Type? = null,
            var name: String? = null,
            var description: String? = null,
            val url: String? = null,
            val base64: String? = null,
            val isThumbnail: Boolean = false,
            val _eventId: String? = null
        ) {
            enum class Type {
                IMAGE, AUDIO, VIDEO
            }
        }

        data class Recommendation(
            val audience: Audience? = null,
            val description: String? = null
        ) {
            /**
             * Both an audience and non-blank text are required.
             */
            val isValid get() =
                audience != null &&
                !description.isNullOrBlank()

            enum class Audience {
                INTERNAL_AUDIENCE,
                CLIENT_AUDIENCE,
                PUBLIC_AUDIENCE
            }
        }

        data class Sources(
            val reporters: List<Reporter>? = null,
            val websites: List<Website>? = null
        ) {
            data class Reporter(
                val companyName: String? = null,
                val credibility: Int? = null,
                val firstName: String? = null,
                val jobRole: String? = null,
                val lastName: String? = null,
                val email: String? = null
            ) {
                val isValid get() = !firstName.isNullOrBlank() &&
                        !lastName.isNullOrBlank() &&
                        !jobRole.isNullOrBlank() &&
                        !companyName.isNullOrBlank() &&
                        (credibility?.let{ it in 1..5 } ?: false)
            }

            data class Website(
                val credibility: Int? = null,
                val url: String? = null,
                val companyName: String? = null
            ) {
                /**
                 * Website credibility only has to be positive, unlike reporters, which have a
                 * ceiling of 5.
                 */
                val isValid get() = (credibility?.let { it > 0 } ?: false) && !url.isNullOrBlank()
            }
        }
    }

    /**
     * Operational information for the event
     * @property approvedBy The user who approved the event
     * @property assignedTo The user the event is assigned to
     */
    data class Operational(
        val approvedBy: User? = null,
        val assignedTo: User? = null
    )

    /**
     * Status and distribution data for the published / archive state
     *
     * @property currentStatus The event status - ie, draft, updated, ready for approval, published
     * @property distribution The distribution associated with an event
     * @property lastUpdatedAt When the event was last updated at
     * @property statusAudit The events status audit
     * @property publishedId The id of the published version of the event
     */
    data class Publishing(
        val currentStatus: Status? = null,
        val distribution: Distribution? = null,
        val lastUpdatedAt: Date? = null,
        val statusAudit: List<StatusAudit<Status>>? = null,
        val publishedId: String? = null
    ) {
        enum class Status {
            DRAFT, UPDATED, READY_FOR_APPROVAL, PUBLISHED
        }
        enum class Distribution {
            MANAGER,
            INTERNAL,
            CLIENT_CONTACT,
            CLIENT_ALL,
            PUBLIC,
            UNKNOWN
        }
    }
}
