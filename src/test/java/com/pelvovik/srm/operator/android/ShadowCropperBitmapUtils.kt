/*
 * Registered as a Robolectric shadow by class name, so every call the cropper makes to
 * BitmapUtils.getMaxTextureSize gets 2048 and no native EGL query is made.
 */
package com.pelvovik.srm.operator.android

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A stand-in for the device's GPU driver (EGL), which is native and missing under Robolectric: the image cropper asks it
 * for the largest texture size it may decode into, and gets the size the cropper itself assumes when a device can't say.
 */
@Implements(className = "com.canhub.cropper.BitmapUtils")
class ShadowCropperBitmapUtils {
    @Implementation
    fun getMaxTextureSize(): Int = 2048
}
