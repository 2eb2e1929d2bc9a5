/*
 * Gathers employee login fields for a request body, and every field is nullable and defaults to
 * null, so callers set only what they have.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.App

data class EmployeeLoginRequest(val app: App? = null,
                                val employeeId: String? = null,
                                val password: String? = null,
                                val securityCompanyId: String? = null,
                                val appVersion: String? = null,
                                val siteId: String? = null)
