/*
 * Maps assets, their statuses and their type categories to Android drawable and string resource
 * IDs, and builds a one-line text label for an asset. The enum-level mappers do the lookups. The
 * Asset-level wrappers read the nullable currentStatus or type?.category and fall back to a fixed
 * resource when either is missing. describe() joins asset id, name, type id and type name,
 * skipping blank parts.
 */
package com.pelvovik.core.android.model.extensions

import androidx.annotation.StringRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Asset

/**
 * A null status gets the same aborted icon as UNAVAILABLE, whereas statusStringResource shows an
 * unknown label for null.
 */
fun Asset.statusImageResource(): Int {
    return when (currentStatus) {
        Asset.Status.AVAILABLE -> R.drawable.icon_status_resolved
        Asset.Status.DEPLOYING -> R.drawable.icon_status_deploying
        Asset.Status.IN_USE -> R.drawable.icon_status_in_progress
        Asset.Status.RETURNING -> R.drawable.icon_status_returning
        Asset.Status.UNREGISTERED -> R.drawable.icon_status_unregistered
        Asset.Status.UNAVAILABLE, null -> R.drawable.icon_status_aborted
    }
}

/**
 * There is no else branch, so the when must cover every Status; adding a constant breaks
 * compilation until it is given a label here.
 */
@StringRes
fun Asset.Status.stringResource(): Int = when (this) {
    Asset.Status.AVAILABLE -> R.string.status_available
    Asset.Status.DEPLOYING -> R.string.status_deploying
    Asset.Status.IN_USE -> R.string.status_in_use
    Asset.Status.RETURNING -> R.string.status_returning
    Asset.Status.UNREGISTERED -> R.string.status_unregistered
    Asset.Status.UNAVAILABLE -> R.string.status_unavailable_enum
}

@StringRes
fun Asset.statusStringResource(): Int = currentStatus?.stringResource() ?: R.string.status_unknown

/**
 * Branches are tried top to bottom, so the explicit categories above the vehicleCategories check
 * win over it. Anything unmatched, and a null type or category, gets the generic asset icon.
 */
fun Asset.categoryImageResource(): Int {
    return when (type?.category) {
        Asset.Type.Category.CANINE -> R.drawable.ic_icon_dog
        Asset.Type.Category.FIREARM -> R.drawable.ic_icon_gun
        Asset.Type.Category.PHONE -> R.drawable.ic_icon_phone_number
        in Asset.Type.Category.vehicleCategories -> R.drawable.ic_icon_car
        Asset.Type.Category.TOOLS_EQUIPMENT -> R.drawable.ic_icon_tools
        Asset.Type.Category.CONSUMABLE -> R.drawable.ic_icon_consumables
        Asset.Type.Category.DISPOSABLE -> R.drawable.ic_icon_disposables
        Asset.Type.Category.RADIO -> R.drawable.ic_icon_radio
        Asset.Type.Category.PPE -> R.drawable.ic_icon_ppe
        else -> R.drawable.ic_icon_asset
    }
}

/**
 * Covers every category and gives each vehicle subtype its own label. ROOM reuses the OTHER label
 * and PHONE borrows the general phone label.
 */
@StringRes
fun Asset.Type.Category.stringResource(): Int = when (this) {
    Asset.Type.Category.CRITICAL_ASSETS -> R.string.asset_category_critical_asset
    Asset.Type.Category.CANINE -> R.string.asset_category_canine
    Asset.Type.Category.FIREARM -> R.string.asset_category_firearm
    Asset.Type.Category.PHONE -> R.string.phone_label
    Asset.Type.Category.VEHICLE -> R.string.asset_category_vehicle
    Asset.Type.Category.VEHICLE_VAN -> R.string.asset_category_vehicle_van
    Asset.Type.Category.VEHICLE_BUS -> R.string.asset_category_vehicle_bus
    Asset.Type.Category.VEHICLE_OFF_ROAD -> R.string.asset_category_vehicle_off_road
    Asset.Type.Category.TOOLS_EQUIPMENT -> R.string.asset_category_tools_and_equipment
    Asset.Type.Category.RADIO -> R.string.asset_category_radio
    Asset.Type.Category.PPE -> R.string.asset_category_ppe
    Asset.Type.Category.DISPOSABLE -> R.string.asset_category_disposable
    Asset.Type.Category.CONSUMABLE -> R.string.asset_category_consumable
    Asset.Type.Category.OTHER -> R.string.asset_category_other
    Asset.Type.Category.ROOM -> R.string.asset_category_other
    Asset.Type.Category.UNKNOWN -> R.string.asset_category_unknown
}

/**
 * A coarser variant: all four vehicle constants collapse to one vehicle label. Through else, the
 * remaining categories (CRITICAL_ASSETS, OTHER, ROOM, UNKNOWN or any new constant) get the other
 * label without a compile error.
 */
@StringRes
fun Asset.Type.Category.stringResourceForMainCategory(): Int = when (this) {
    Asset.Type.Category.CANINE -> R.string.asset_category_canine
    Asset.Type.Category.FIREARM -> R.string.asset_category_firearm
    Asset.Type.Category.PHONE -> R.string.phone_label
    Asset.Type.Category.VEHICLE -> R.string.asset_category_vehicle
    Asset.Type.Category.VEHICLE_VAN -> R.string.asset_category_vehicle
    Asset.Type.Category.VEHICLE_BUS -> R.string.asset_category_vehicle
    Asset.Type.Category.VEHICLE_OFF_ROAD -> R.string.asset_category_vehicle
    Asset.Type.Category.TOOLS_EQUIPMENT -> R.string.asset_category_tools_and_equipment
    Asset.Type.Category.RADIO -> R.string.asset_category_radio
    Asset.Type.Category.PPE -> R.string.asset_category_ppe
    Asset.Type.Category.DISPOSABLE -> R.string.asset_category_disposable
    Asset.Type.Category.CONSUMABLE -> R.string.asset_category_consumable
    else -> R.string.asset_category_other
}

/**
 * A missing type or category gives the other label, while an explicit UNKNOWN category gives the
 * unknown label.
 */
@StringRes
fun Asset.categoryStringResource(): Int = type?.category?.stringResource() ?: R.string.asset_category_other

@StringRes
fun Asset.mainCategoryStringResource(): Int =
    type?.category?.stringResourceForMainCategory() ?: R.string.asset_category_other

/**
 * Builds "assetPart: typePart". Each part prefers "(id) name", falls back to whichever of id or
 * name is present, and is dropped when blank. For example, assetId A12, name Van and type id T3
 * with no type name give "(A12) Van: T3". When both parts are blank it returns "-", so despite the
 * nullable return type no branch yields null.
 */
fun Asset.describe(): String? {
    val assetIDLabel = assetId?.takeIf { it.isNotBlank() }?.let { id ->
        if (name.isNullOrBlank()) {
            id.toString()
        } else {
            "($id) $name"
        }
    } ?: name
    val typeLabel = type?.assetTypeId?.takeIf { it.isNotBlank() }?.let { id ->
        if (type?.name.isNullOrBlank()) {
            id.toString()
        } else {
            "(${type?.assetTypeId}) ${type?.name}"
        }
    } ?: type?.name
    return when {
        assetIDLabel.isNullOrBlank() && typeLabel.isNullOrBlank() -> "-"
        typeLabel.isNullOrBlank() -> assetIDLabel
        assetIDLabel.isNullOrBlank() -> typeLabel
        else -> "$assetIDLabel: $typeLabel"
    }
}
