/*
 * Gives a business client's name for display, or "-" when the name is null.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.BusinessClient

internal object EditBusinessClientName : (BusinessClient) -> String {
    override fun invoke(it: BusinessClient) = it.name ?:
                        "-"

}
