/*
 * Lists user roles as a flat enum with no ordering or attached data.
 */
package com.pelvovik.core.android.model.entity

enum class Role {
    RESPONDER,
    GUARD,
    CLIENT,
    CUSTOMER,
    SRM_ADMIN,
    SRM_EMPLOYEE,
    MANAGER,
    SUPERVISOR,
    SECURITY_COMPANY_MANAGER,
    CLEANER,
    DRIVER,
    MAINTAINER
}
