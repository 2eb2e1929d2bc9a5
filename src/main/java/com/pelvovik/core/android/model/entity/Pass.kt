package com.pelvovik.core.android.model.entity

/**
 * With Pass, the users can gain access to various assets
 *
 * @property archived whether it's archived
 * @property globalPass whether it's for multi assets
 * @property id pass id
 * @property passId pass id
 * @property securityCompanyId security company id
 * @property siteIds assets ids
 * @property passName pass name
 * @property passTemporary whether it's temporary
 * @property visitor visitor details
 */
data class Pass(
    val archived: Boolean? = null,
    val securityCompanyId: String? = null,
    val globalPass: Boolean? = null,
    val siteIds: List<String>? = null,
    val passId: String? = null,
    val id: String? = null,
    val passName: String? = null,
    val passTemporary: Boolean? = null,
    val visitor: Visitor? = null
)
