/*
 * Describes a security service provider: phones, offered services, enabled features, languages,
 * and the asset categories, event categories and roles it allows. Every field is nullable. Each
 * has* check answers false rather than failing when the list it reads is null.
 */
package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.util.overlaps

/**
 * Provider of security services
 */
data class SecurityCompany(
    val id: String? = null,
    val name: String? = null,
    val bookingPhone: PhoneNumber? = null,
    val operationPhone: PhoneNumber? = null,
    val services: List<User.Details.Service>? = null,
    val features: List<Feature>? = null,
    val languages: List<String>? = null,
    val allowableCategories: List<Asset.Type.Category>? = null,
    val allowableEventCategories: List<EventCategoryTypes>? = null,
    val roles: List<Role>? = null
) {
    /**
     * A null services list becomes empty before it is passed to overlaps with the shared patrol or
     * transport service set.
     */
    fun hasPatrol() = (services ?: emptyList()).overlaps(User.Details.Service.patrolServices)
    fun hasTransport() = (services ?: emptyList()).overlaps(User.Details.Service.transportServices)
    fun hasEmergency() = features?.contains(Feature.EMERGENCY) ?: false
    fun hasDirectMessaging() = features?.contains(Feature.DIRECT_MESSAGING) ?: false
    fun hasMediaIncreased() = features?.contains(Feature.MEDIA_INCREASED) ?: false

    /**
     * Each check looks only for its own constant, so having one media tier does not imply the
     * other.
     */
    fun hasMediaUltimate() = features?.contains(Feature.MEDIA_ULTIMATE) ?: false
    fun hasAttendanceTracking() = features?.contains(Feature.ATTENDANCE_TRACKING) ?: false
    fun hasDepartment() = features?.contains(Feature.DEPARTMENTS) ?: false
    fun hasEnhancedSimpleReporting() = features?.contains(Feature.ENHANCED_SIMPLE_REPORTING) ?: false

    /**
     * Pairs an event category with its type names; deprecated, products and default distribution
     * are optional.
     */
    data class EventCategoryTypes(
        val category: String,
        val types: List<String>,
        val deprecated: Boolean? = null,
        val products: List<String>? = null,
        val defaultDistributionId: Event.Publishing.Distribution? = null
    )

    enum class Feature {
        DIRECT_MESSAGING,
        HOMOGRAPHY,
        EMERGENCY,
        MOBILE_PORTAL,
        UNKNOWN,
        MEDIA_INCREASED,
        MEDIA_ULTIMATE,
        ATTENDANCE_TRACKING,
        DEPARTMENTS,
        ENHANCED_SIMPLE_REPORTING
    }
}
