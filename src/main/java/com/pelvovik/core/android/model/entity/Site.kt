/*
 * Site is an immutable description of a site where every field is nullable and defaults to null.
 * The nested VisitorPolicy carries its own rule checks. The helper methods turn missing or empty
 * values into display text, empty strings or booleans, so callers don't handle nulls themselves.
 */
package com.pelvovik.core.android.model.entity

data class Site(
    val boundary: Location.Polygon? = null,
    val id: String? = null,
    val siteId: String? = null,
    val name: String? = null,
    val inductionRequired: Boolean? = null,
    val businessClient: BusinessClient? = null,
    val contact: User? = null,

    val securityCompanyId: String? = null,
    val securityCompanyName: String? = null,

    val visitorPolicy: VisitorPolicy? = null,
    val surfaces: List<Surface>? = null,
    val validPasses: List<Pass>? = null,
    val departmentIds: List<String>? = null,
    val assignedUsers: List<User.General>? = null,
    val assignedAssets: List<Asset>? = null,
    val allowableVisitorTypes: List<VisitorType>? = null
) {
    data class VisitorType(
        val id: String,
        val typeName: String,
        val archived: Boolean,
    )

    data class VisitorPolicy(
        val managesVisitors: Boolean? = null,
        val requiresPhoto: State? = null,
        val requiresIdPhoto: State? = null,
        val requiresPass: RequiresPass? = null,
        val requiresPhone: Boolean? = null,
        val purposes: List<String>? = null
    ) {
        enum class State { REQUIRED, OPTIONAL, NOT_ALLOWED }

        enum class RequiresPass { NO, SPECIFIC_PASS, GLOBAL }

        /**
         * A null requiresPass counts as not required, the same as NO; only SPECIFIC_PASS or GLOBAL
         * return true.
         */
        fun isPassRequired() = requiresPass != null && requiresPass != RequiresPass.NO
        fun isIDPhotoRequired() = requiresIdPhoto != null && requiresIdPhoto == State.REQUIRED
        fun isProfilePhotoRequired() = requiresPhoto != null && requiresPhoto == State.REQUIRED
        /**
         * A null requiresPhoto gives false, so an unset policy is treated as allowed.
         */
        fun isProfilePhotoNotAllowed() = requiresPhoto == State.NOT_ALLOWED
        fun isIDPhotoNotAllowed() = requiresIdPhoto == State.NOT_ALLOWED
    }

    /**
     * An empty name is also mapped to null, so callers can chain ?: for a fallback.
     */
    fun displayName(): String? = if (name.isNullOrEmpty()) null else name
    /**
     * "-" appears only when both name and siteId are null.
     */
    fun displayInfo(): String = infoOrNull() ?: "-"

    fun infoOrNull(): String? {
        // For example, siteId "S1" and name "Depot" give "S1 - Depot".
        return if (!name.isNullOrEmpty() && !siteId.isNullOrEmpty()) {
            "$siteId - $name"
        } else {
            // An empty but non-null name is returned as "" here.
            name ?: siteId
        }
    }

    /**
     * Uses id, not siteId.
     */
    fun getSiteID(): String = id ?: ""
    fun getSiteName(): String = name ?: ""
    fun getSecurityCompanyID(): String = securityCompanyId ?: ""

    /**
     * A null or blank needle matches every site; otherwise the name is searched
     * case-insensitively, and a site with a null name never matches.
     */
    fun matches(needle: String?): Boolean {
        if (needle.isNullOrBlank()) return true
        return name?.contains(needle, true) ?: false
    }
}
