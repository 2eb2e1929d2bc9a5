/*
 * Stores each received security company in the fragment's region manager.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.model.entity.SecurityCompany

internal class SecurityCompanyHandler(
    private val fragment: HomeFragment
) : (SecurityCompany) -> Unit {
    override fun invoke(sc: SecurityCompany) = fragment.regionManager.setSecurityCompany(sc)
}
