/*
 * Category search predicate that runs a case-sensitive substring test on the service name, so
 * "pump" does not match "Pump".
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

object TaskEditCategoryMatch : (StaticData.Service, String) -> Boolean {
    override fun invoke(it: StaticData.Service, needle: String) =
        it.name.contains(needle)
}
