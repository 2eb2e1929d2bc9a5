package com.pelvovik.core.android.model.entity

import java.util.Date

/**
 * Identity document details
 *
 * @property other other document type specified
 * @property documentNumber identity document number
 * @property documentType type of document
 * @property countryOfIssue country where document was issued
 * @property expiryDate the date where the document expires
 */
data class IdentityDocument(
    val other: String? = null,
    val documentNumber: String? = null,
    val documentType: List<DocumentType>? = null,
    val countryOfIssue: String? = null,
    val expiryDate: Date? = null
) {
    /**
     * documentType is a list, so a document may carry several types. OTHER is presumably paired
     * with the free-text `other` field, though nothing here enforces that.
     */
    enum class DocumentType {
        PASSPORT,
        ID_CARD,
        DRV_LICENSE,
        SECURITY_LICENSE,
        OTHER
    }
}
