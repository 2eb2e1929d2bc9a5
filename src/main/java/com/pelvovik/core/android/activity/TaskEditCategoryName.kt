/*
 * Label function for categories, which shows the service name as it is.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

object TaskEditCategoryName : (StaticData.Service) -> String {
    override fun invoke(it: StaticData.Service) = it.name
}
