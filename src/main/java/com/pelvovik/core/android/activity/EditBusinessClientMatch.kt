/*
 * Tests a business client against a search string by delegating to its matches method.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.model.entity.BusinessClient

internal object EditBusinessClientMatch : (BusinessClient, String) -> Boolean {
    override fun invoke(it: BusinessClient, itNeedle: String) = it.matches(itNeedle)

}
