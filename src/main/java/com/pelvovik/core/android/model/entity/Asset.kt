/*
 * Models an asset with all fields nullable, so any may be absent, plus a name filter and helpers
 * that split type categories into a usable set and the rest. usableCategories joins the caller's
 * allowed categories with a fixed default list and drops UNKNOWN. otherCategories returns every
 * enum value not in that result, so the two lists together hold every category, with none in both.
 */
package com.pelvovik.core.android.model.entity

import androidx.annotation.Keep
import java.util.Date

@Keep
data class Asset(
        val archived: Boolean? = null,
        val currentStatus: Status? = null,
        val currentStatusTimestamp: Date? = null,
        val id: String? = null,
        val statusAudit: List<StatusAudit<Status>>? = null,
        val type: Type? = null,

        val assetId: String? = null,
        val assignedBusinessClient: BusinessClient? = null,
        val assignedSite: Site? = null,
        val currentAssignee: User? = null,
        val currentLocation: Point? = null,
        val description: String? = null,
        val imageUrl: String? = null,
        val departmentIds: List<String>? = null,
        val licenceHolders: List<LicenseHolder>? = null,
        val licenseRequired: Boolean? = null,
        val name: String? = null,
        val phoneNumber: PhoneNumber? = null,
        val registered: Date? = null
) {
    /**
     * A null or blank needle matches every asset. Otherwise the name must contain the needle,
     * ignoring case, so a needle of "van" matches "Blue Van". An asset with a null name never
     * matches a non-blank needle.
     */
    fun matches(needle: String?): Boolean {
        if (needle.isNullOrBlank()) return true
        return name?.contains(needle, ignoreCase = true) ?: false
    }

    @Keep data class LicenseHolder(
            val licensedSince: Date? = null,
            val user: User? = null,
            val licensedUntil: Date? = null)

    @Keep data class Type(
            val archived: Boolean? = null,
            val category: Category? = null,
            val handoverRequired: Boolean? = null,
            val id: String? = null,
            val qualificationRequired: Boolean? = null,
            val regionId: String? = null,
            val securityCompanyId: String? = null,

            val name: String? = null,
            val assetTypeId: String? = null,
            val description: String? = null
    ) {
        @Keep enum class Category {
            CRITICAL_ASSETS,
            CANINE,
            FIREARM,
            PHONE,
            VEHICLE,
            VEHICLE_OFF_ROAD,
            VEHICLE_VAN,
            VEHICLE_BUS,
            TOOLS_EQUIPMENT,
            PPE,
            CONSUMABLE,
            DISPOSABLE,
            RADIO,
            OTHER,
            ROOM,
            UNKNOWN,
            ;

            companion object {

                /**
                 * The union removes duplicates and keeps the caller's order first, then any
                 * defaults not already present. So [FIREARM, PHONE] gives FIREARM, PHONE, VEHICLE,
                 * CONSUMABLE, DISPOSABLE, OTHER. UNKNOWN is removed even when the caller passes
                 * it.
                 */
                fun usableCategories(
                        allowableCategories: List<Category>
                ) = (allowableCategories union defaultCategories).toList() - UNKNOWN

                /**
                 * Keeps declaration order. With an empty allowed list this yields every category
                 * except the five defaults, with UNKNOWN last.
                 */
                fun otherCategories(
                        allowableCategories: List<Category>
                ) = (allCategories - usableCategories(allowableCategories))

                val vehicleCategories = listOf(
                        VEHICLE,
                        VEHICLE_OFF_ROAD,
                        VEHICLE_VAN,
                        VEHICLE_BUS
                )

                val defaultCategories = listOf(
                        PHONE,
                        VEHICLE,
                        CONSUMABLE,
                        DISPOSABLE,
                        OTHER
                )

                val allCategories = values().toList()
            }
        }
    }

    @Keep enum class Status {
        AVAILABLE,
        DEPLOYING,
        IN_USE,
        RETURNING,
        UNAVAILABLE,
        UNREGISTERED
    }
}
