/*
 * Operator Glide module that adds nothing to CoreGlideModule.
 */
package com.pelvovik.srm.operator.android

import com.pelvovik.core.android.helper.CoreGlideModule

class OperatorGlideModule : CoreGlideModule()
