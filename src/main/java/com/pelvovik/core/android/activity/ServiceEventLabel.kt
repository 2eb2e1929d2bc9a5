/*
 * Labels a service event as "category/type"; for example, Fire and Smoke give Fire/Smoke.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal object ServiceEventLabel : (StaticData.ServiceEvent) -> String {

    override fun invoke(item: StaticData.ServiceEvent): String {
        return item.category + "/" + item.type
    }
}
