/*
 * Models a user as three optional sections: general identity, profile details and live operational
 * state. Roles, capabilities, status checks and display values are all derived from those
 * sections. When a section is missing, the derived property falls back to false, an empty list, a
 * default or a placeholder. The with methods return modified copies instead of changing the
 * object. Service and qualification checks compare the user's lists against fixed groups held in
 * companion objects, and isMe compares ids against the user held by PersistenceServices.
 */
package com.pelvovik.core.android.model.entity

import com.google.android.gms.maps.model.LatLng
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.isWithinRange
import com.pelvovik.core.android.util.overlaps
import java.util.Date

data class User(
        val general: General? = null,
        val details: Details? = null,
        val operational: Operational? = null
) {
    /**
     * The copy keeps general and details unchanged; when operational is null, a fresh Operational
     * with every field null is created first, so only location ends up set.
     */
    fun withLocation(location: Location) = this.copy(operational = (operational ?: Operational()).copy(location = location))

    /**
     * Same copy pattern as withLocation, so an existing location and assigned assets survive a
     * status change.
     */
    fun withStatus(status: Operational.Status) = this.copy(operational = (operational ?: Operational()).copy(status = status))

    fun withStatusAvailable() = withStatus(Operational.Status.AVAILABLE)

    /**
     * Picks one role by fixed priority, so a user holding both GUARD and MANAGER reports MANAGER.
     * If none of the six checked roles is present, the first listed role wins (for example CLIENT,
     * MAINTAINER or DRIVER). A null or empty role list gives CUSTOMER.
     */
    val role: Role
        get() = when {
            isSecurityCompanyManager -> Role.SECURITY_COMPANY_MANAGER
            isManager -> Role.MANAGER
            isSupervisor -> Role.SUPERVISOR
            isResponder -> Role.RESPONDER
            isGuard -> Role.GUARD
            isCleaner -> Role.CLEANER
            else -> general?.roles?.firstOrNull() ?: Role.CUSTOMER
        }

    val id: String?
        get() = general?.id

    /**
     * A null general section or a null role list counts as not having the role.
     */
    private fun hasRole(role: Role) = general?.roles?.contains(role) ?: false

    val isResponder: Boolean
        get() = hasRole(Role.RESPONDER)

    val isCustomer: Boolean
        get() = hasRole(Role.CUSTOMER)

    val isCleaner: Boolean
        get() = hasRole(Role.CLEANER)

    val isMaintainer: Boolean
        get() = hasRole(Role.MAINTAINER)

    /**
     * Team lead comes from a separate flag rather than the role list; a null flag counts as false.
     */
    val isTeamLead: Boolean
        get() = general?.isTeamLead == true

    val isClient: Boolean
        get() = hasRole(Role.CLIENT)

    val isCustomerOrClient: Boolean
        get() = hasRole(Role.CUSTOMER) || hasRole(Role.CLIENT)

    val isGuard: Boolean
        get() = hasRole(Role.GUARD)

    val isSupervisor: Boolean
        get() = hasRole(Role.SUPERVISOR)

    val isManager: Boolean
        get() = hasRole(Role.MANAGER)

    val isSecurityCompanyManager: Boolean
        get() = hasRole(Role.SECURITY_COMPANY_MANAGER)

    val isDriver: Boolean
        get() = hasRole(Role.DRIVER)

    val isCompanyAppUser: Boolean
        get() = isResponder || isDriver

    val isCompanySimpleUser: Boolean
        get() = isGuard || isMaintainer || isCleaner

    /**
     * Includes isTeamLeadOrHigher, so a team lead, supervisor or manager is internal even without
     * any field role.
     */
    val isInternalUser: Boolean
        get() = isGuard || isMaintainer || isCleaner || isResponder || isDriver || isTeamLeadOrHigher

    val isExternalAppUser: Boolean
        get() = isCustomer || isClient

    val isManagerOrHigher: Boolean
        get() = isManager || isSecurityCompanyManager

    val isSupervisorOrHigher: Boolean
        get() = isSupervisor || isManagerOrHigher

    /**
     * The chain is team lead, then supervisor, then manager or security company manager; each
     * level includes every level above it.
     */
    val isTeamLeadOrHigher: Boolean
        get() = isTeamLead || isSupervisorOrHigher

    /**
     * Checks one exact service; the has methods below check against whole service groups instead.
     */
    fun hasService(service: Details.Service) = details?.services?.contains(service) ?: false

    val services: List<Details.Service>
        get() = details?.services.orEmpty()

    val qualifications: List<Details.Qualification>
        get() = details?.qualifications.orEmpty()

    val qualificationCategories
        get() = qualifications.map { it.category }

    /**
     * Keeps only qualifications whose validFrom and validTo pass isWithinRange, so expired or not
     * yet valid ones drop out.
     */
    val qualificationWithinRange
        get() = qualifications.filter { isWithinRange(it.validFrom, it.validTo) }

    val qualificationCategoriesWithinRange
        get() = qualificationWithinRange.map { it.category }

    fun hasPatrols(): Boolean = services.overlaps(Details.Service.patrolServices)

    fun hasSitePatrols(): Boolean = services.overlaps(Details.Service.sitePatrolServices)

    fun hasMobilePatrols(): Boolean = services.overlaps(Details.Service.mobilePatrolServices)

    fun hasEmergencyResponse(): Boolean = services.overlaps(Details.Service.emergencyServices)

    fun hasCrowdControl(): Boolean = services.overlaps(Details.Service.crowdControlServices)

    fun hasTransport(): Boolean = services.overlaps(Details.Service.transportServices)

    fun hasCleaning() = services.overlaps(Details.Service.cleaningServices)

    fun hasVisitorManagement() = services.overlaps(Details.Service.visitorManagementServices)

    /**
     * Maintenance and general inspection have no group list, so these check the single service
     * directly.
     */
    fun hasGeneralMaintenance() = services.contains(Details.Service.MAINTENANCE)

    fun hasGeneralInspection() = services.contains(Details.Service.INSPECTION_GENERAL)

    /**
     * Uses every qualification regardless of its validity dates, unlike isQualifiedForAsset, which
     * only counts current ones.
     */
    fun canDrive(): Boolean = qualificationCategories.overlaps(Asset.Type.Category.vehicleCategories)

    fun canHandleFirearm() = qualificationCategories.contains(Asset.Type.Category.FIREARM)

    fun canHandleCanine() = qualificationCategories.contains(Asset.Type.Category.CANINE)

    /**
     * A null or blank value counts as missing, here and in the other contact checks.
     */
    fun hasPhone() = general?.phoneNumber?.number?.isNotBlank() == true

    fun hasPhoto() = general?.photoUrl?.isNotBlank() == true

    fun hasPhotoAndPhone() = hasPhoto() && hasPhone()

    fun hasVerifiedPhone() = details?.verifications?.phoneVerified == true

    fun hasEmail() = general?.email?.isNotBlank() == true

    fun hasVerifiedEmail() = details?.verifications?.emailVerified == true

    fun hasEmployeeID() = general?.employeeId?.isNotBlank() == true

    /**
     * Compares ids with the stored user. If both ids are null, including when no user is stored
     * and this user has no id, the result is true.
     */
    val isMe: Boolean
        get() = general?.id == PersistenceServices.getInstance().user?.general?.id

    val isNotMe: Boolean
        get() = !isMe

    /**
     * Null ids on both sides compare equal, so two users without ids are treated as the same user.
     */
    fun isNot(user: User?) = general?.id != user?.general?.id

    val assets: List<Asset>
        get() = operational?.assignedAssets.orEmpty()

    /**
     * Returns the first assigned asset whose type category is a vehicle category, or null when
     * there is none.
     */
    val vehicle: Asset?
        get() = assets.find { Asset.Type.Category.vehicleCategories.contains(it.type?.category) }

    val siteId: String?
        get() = details?.assignedSite?.id

    /**
     * A missing rating defaults to 5.
     */
    val rating: Int
        get() = details?.rating ?: 5

    /**
     * Prefers the business client name and falls back to the security company name; null when both
     * are absent.
     */
    fun displayCompany(): String? {
        val client = general?.businessClientName
        return client ?: general?.securityCompanyName
    }

    /**
     * The placeholder "-" appears only when general is null. When only the names are null, the
     * result is a single space from General.displayName.
     */
    fun displayName(): String {
        return general?.displayName ?: "-"
    }

    val isAvailable
        get() = operational?.status == Operational.Status.AVAILABLE

    /**
     * Emergency dispatch also accepts a user on an interruptable task, not just an available one.
     */
    val isAvailableEmergency
        get() = isAvailable || operational?.status == Operational.Status.ON_INTERRUPTABLE_TASK

    val isUnavailable
        get() = operational?.status == Operational.Status.UNAVAILABLE

    val isOnBreak
        get() = operational?.status == Operational.Status.ON_BREAK

    val isOnTask
        get() = operational?.status in Operational.Status.onTaskStatuses

    val isLoggedOut
        get() = operational?.status == Operational.Status.NOT_LOGGED_IN

    /**
     * A null status is not NOT_LOGGED_IN, so a user without operational data counts as logged in.
     */
    val isLoggedIn
        get() = !isLoggedOut

    /**
     * Only currently valid qualifications count. A qualification with a null category matches an
     * asset whose type or category is null.
     */
    fun isQualifiedForAsset(asset: Asset) = qualificationCategoriesWithinRange.contains(asset.type?.category)

    val point: Point?
        get() = operational?.location?.point

    val latLng: LatLng?
        get() = point?.toLatLng()

    /**
     * A null or blank needle matches every user; otherwise a case-insensitive substring search of
     * the display name decides.
     */
    fun matches(needle: String?): Boolean {
        return needle.isNullOrBlank() || displayName().contains(needle, true)
    }

    data class General(
            val firstName: String? = null,
            val id: String? = null,
            val lastName: String? = null,
            val phoneNumber: PhoneNumber? = null,
            val photoUrl: String? = null,
            val regionId: String? = null,
            val roles: List<Role>? = null,
            val businessClientId: String? = null,
            val businessClientName: String? = null,
            val departmentIds: List<String>? = null,
            val email: String? = null,
            val employeeId: String? = null,
            val securityCompanyId: String? = null,
            val securityCompanyName: String? = null,
            val isTeamLead: Boolean? = null
    ) {
        /**
         * Joins the first and last names with one space and turns a missing part into empty text.
         * For example, "Ana" and null give "Ana " with a trailing space.
         */
        val displayName: String
            get()= "${firstName.orEmpty()} ${lastName.orEmpty()}"
    }

    data class Details(
            val archived: Boolean? = null,
            val assignedBusinessClient: BusinessClient? = null,
            val assignedSite: Site? = null,
            val languages: List<String>? = null,
            val licencedAssets: List<Asset>? = null,
            val notes: String? = null,
            val rating: Int? = null,
            val reliability: Int? = null,
            val preferredLanguageOnly: Boolean? = null,
            val preferredLanguages: List<String>? = null,
            val qualifications: List<Qualification>? = null,
            val services: List<Service>? = null,
            val settings: UserSettings? = null,
            val verifications: Verifications? = null
    ) {

        data class UserSettings(
              val i18n: String
        )

        data class Qualification(
                val category: Asset.Type.Category? = null,
                val id: String? = null,
                val typeName: String? = null,
                val validFrom: Date? = null,
                val validTo: Date? = null
        )

        data class Verifications(
                val phoneVerified: Boolean? = null,
                val emailVerified: Boolean? = null,
                val idVerified: Boolean? = null
        )

        enum class Service {
            EMERGENCY_STANDARD,
            EMERGENCY_ARMED,
            PATROL_SINGLE_SITE,
            PATROL_MULTISITE,
            PATROL_CANINE,
            PATROL_ARMED,
            CROWD_MANAGEMENT,
            TRANSPORT_STANDARD,
            TRANSPORT_SECURE,
            TRANSPORT_PROTECTION,
            TRANSPORT_ARMED,
            TRANSPORT_UNMARKED,
            CLEANING,
            INSPECTION_GENERAL,
            MAINTENANCE,
            VISITOR_MANAGEMENT,
            SECURITY,
            UNKNOWN;

            /**
             * Read from BaseApplication.instance while each constant is initialized, so the
             * application instance must exist before Service is first used.
             */
            private val baseApplication: BaseApplication = BaseApplication.instance

            /**
             * Only the five transport services return localized text; every other constant returns
             * its declared name.
             */
            override fun toString(): String {
                return when (this) {
                    TRANSPORT_STANDARD -> baseApplication.getString(R.string.transport_type_transport_standard)
                    TRANSPORT_PROTECTION -> baseApplication.getString(R.string.transport_type_transport_protection)
                    TRANSPORT_SECURE -> baseApplication.getString(R.string.transport_type_transport_secure)
                    TRANSPORT_ARMED -> baseApplication.getString(R.string.transport_type_transport_armed)
                    TRANSPORT_UNMARKED -> baseApplication.getString(R.string.transport_type_transport_unmarked)
                    else -> super.toString()
                }
            }

            companion object {
                val mobilePatrolServices = listOf(PATROL_MULTISITE)
                val sitePatrolServices = listOf(PATROL_SINGLE_SITE)
                /**
                 * Must stay below the two lists it combines, because companion properties
                 * initialize in order. The result is [PATROL_SINGLE_SITE, PATROL_MULTISITE].
                 */
                val patrolServices = sitePatrolServices + mobilePatrolServices
                val crowdControlServices = listOf(CROWD_MANAGEMENT)
                val emergencyServices = listOf(EMERGENCY_STANDARD, EMERGENCY_ARMED)
                /**
                 * The transportServices group holds every TRANSPORT constant, matching the ones
                 * localized by toString.
                 */
                val transportServices = listOf(TRANSPORT_STANDARD, TRANSPORT_SECURE, TRANSPORT_PROTECTION, TRANSPORT_ARMED, TRANSPORT_UNMARKED)
                val cleaningServices = listOf(CLEANING)
                val visitorManagementServices = listOf(VISITOR_MANAGEMENT)
            }
        }

    }

    /**
     * Holds the live state that withLocation and withStatus replace through copies.
     */
    data class Operational(
            val assignedAssets: List<Asset>? = null,
            val location: Location? = null,
            val status: Status? = null
    ) {
        enum class Status {
            AVAILABLE,
            ON_TASK,
            ON_INTERRUPTABLE_TASK,
            NOT_LOGGED_IN,
            ON_BREAK,
            UNAVAILABLE,
            UNKNOWN;
            companion object {
                /**
                 * Used by isOnTask; ON_INTERRUPTABLE_TASK also appears in isAvailableEmergency, so
                 * such a user counts as both on task and available for emergencies.
                 */
                val onTaskStatuses = listOf(ON_TASK, ON_INTERRUPTABLE_TASK)
            }
        }
    }
}
