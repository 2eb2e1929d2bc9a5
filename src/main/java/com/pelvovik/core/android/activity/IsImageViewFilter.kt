/*
 * Predicate that is true only for ImageView instances; null and any other value give false.
 */
package com.pelvovik.core.android.activity

import android.widget.ImageView

object IsImageViewFilter : (Any?) -> Boolean {

    override fun invoke(value: Any?) = value is ImageView
}
