package com.pelvovik.core.android.helper

import com.bumptech.glide.module.AppGlideModule

/**
 * The core library's Glide configuration, which an app extends; it keeps Glide's defaults. Glide
 * also runs when no module is generated from it.
 */
open class CoreGlideModule : AppGlideModule()
