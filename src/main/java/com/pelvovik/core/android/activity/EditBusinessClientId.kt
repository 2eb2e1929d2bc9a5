/*
 * Gives a business client's businessClientId, which may be null, as the key for that client.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.BusinessClient

internal object EditBusinessClientId : (BusinessClient) -> String? {
    override fun invoke(it: BusinessClient) = it.businessClientId ?: it.businessClientId

}
