/*
 * Extension helpers that render layouts to bitmaps, bind images into ImageViews, and transform,
 * scale and encode bitmaps. glideBind decides per url whether to decode a base64 copy held by
 * MediaManager or let BitmapUtil.loadFromUrl fetch it, and with an activity it wires a click that
 * opens the larger photo screen. orientedFromExifInfo reads the EXIF orientation tag and hands off
 * to rotateImage or flipImage, each returning a new bitmap made through a matrix copy.
 */
package com.pelvovik.core.android.util

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.graphics.drawable.toBitmap
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.pelvovik.core.android.R
import com.pelvovik.core.android.activity.BiggerPhotoActivity
import com.pelvovik.core.android.service.MediaManager

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.math.roundToInt

/**
 * Returns null when no LayoutInflater is available, when transformBefore returns null, or when no
 * display is attached; transformBefore may also return a different view to render.
 */
fun Activity.inflateToBitmap(layoutRes: Int, transformBefore: (View) -> View? = { it }): Bitmap? {
    return (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)
            ?.inflate(layoutRes, null)
            ?.let { view -> transformBefore(view) }
            ?.let { view ->
                view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // This return leaves inflateToBitmap itself, because let is inline.
                    val display = this@inflateToBitmap.display ?: return null
                    val displayMetrics = DisplayMetrics()
                    display.getRealMetrics(displayMetrics)
                    view to displayMetrics
                } else {
                    val displayMetrics = DisplayMetrics()
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay.getMetrics(displayMetrics)
                    view to displayMetrics
                }
            }
            ?.let { (view, displayMetrics) ->
                view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels)
                // The pixel counts were passed to measure as raw specs whose mode bits are zero
                // (UNSPECIFIED), so the view measures at its wrap-content size, and the bitmap
                // below takes that measured size; a view measuring zero in either dimension makes
                // createBitmap throw.
                view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
                view
            }
            ?.let { view -> view to Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888) }
            ?.let { (view, bitmap) ->
                view.draw(Canvas(bitmap))
                bitmap
            }
}


// Glide extensions
fun ImageView.load(bytes: ByteArray, activity: Activity? = null) {
    (activity?.let { Glide.with(it).load(bytes) } ?: Glide.with(this).load(bytes)).into(this)
}

/**
 * Only null hides the view; an empty string keeps it visible and showing the placeholder.
 */
fun ImageView.glideBindOrGone(url: String?, activity: Activity? = null, placeholder: Int = R.drawable.placeholder_user_small) {
    glideBind(url, activity, placeholder)
    visibleOrGone(url != null)
}

fun ImageView.glideBind(url: String?, activity: Activity? = null, placeholder: Int = R.drawable.placeholder_user_small) {
    if (url.isNullOrEmpty()) {
        setImageResource(placeholder)
        // The empty listener replaces any click handler set by an earlier bind of this view.
        setOnClickListener {}
        return
    }

    val base64 = MediaManager.getInstance().getBase64ForUrl(url)

    // A base64 copy is decoded from memory; otherwise the url is loaded with the "?fallback" retry
    // rule of loadFromUrl.
    if (base64 != null)
        load(base64.base64ToByteArray(), activity)
    else
        BitmapUtil.loadFromUrl(this, url, placeholder)

    // The click hands both the url and the base64 copy, which may be null, to the builder.
    if (null != activity)
        setOnClickListener {
            BiggerPhotoActivity.Builder(url, base64)
                    .apply { this.placeholder = placeholder }
                    .startFrom(activity)
        }
}
//-------------------------------------

// Exif information is attached to android photos specifying how the photo is to be oriented properly
// This function enforces the specified orientation
fun Bitmap.orientedFromExifInfo(contentResolver: ContentResolver, uri: Uri): Bitmap {
    return try {
        // A null stream or an IOException yields the bitmap unchanged, and so do orientations
        // other than the five listed, including transpose and transverse.
        contentResolver.openInputStream(uri)?.let {
            val ei = ExifInterface(it)
            val orientation: Int = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotateImage(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotateImage(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotateImage(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flipImage(true, false)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> flipImage(false, true)
                else -> this
            }
        } ?: this

    } catch(e: IOException) {
        this
    }
}

// We fix orientation using a matrix 2D transformation
// To an image by either rotation it to the specified angle degrees or applying a horizontal or vertical flip
internal fun Bitmap.rotateImage(degrees: Float): Bitmap {
    // createBitmap sizes the result to the rotated bounds, so 90 degrees on a 1280x720 bitmap
    // yields 720x1280.
    return android.graphics.Matrix().run {
        postRotate(degrees)
        Bitmap.createBitmap(this@rotateImage, 0, 0, width, height, this, true)
    }
}

internal fun Bitmap.flipImage(horizontal: Boolean, vertical: Boolean): Bitmap =
        android.graphics.Matrix().run {
            // A -1 scale mirrors that axis, and createBitmap shifts the result back into positive
            // coordinates, keeping the original width and height.
            preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
            Bitmap.createBitmap(this@flipImage, 0, 0, width, height, this, true)
        }

// Uses the aspect ratio technique where the bitmap is scaled to fit within a specified width
// Eg with an image scale to 1280x720 and aspectFitInside(640), the resulting image will be 640x360
fun Bitmap.aspectFitInside(w: Int, h: Int = w): Bitmap {
    // The smaller ratio keeps both sides inside the box: 720x1280 with w=640 gives min(0.889,
    // 0.5)=0.5, so 360x640; a ratio above 1 enlarges the bitmap.
    val ratio = minOf((w.toFloat() / width), h.toFloat() / height)
    return Matrix().run {
        postScale(ratio, ratio)
        Bitmap.createBitmap(this@aspectFitInside, 0, 0, width, height, this, false)
    }
}

/**
 * The quality value is ignored for lossless formats such as PNG.
 */
fun Bitmap.encodeToBase64String(compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, quality: Int = 75, withHeader: Boolean = true) =
        ByteArrayOutputStream().let {
            compress(compressFormat, quality, it)
            it.toByteArray().encodeImageToBase64String(withHeader)
        }

// Decodes a drawable resource into a Bitmap
fun toBitmap(resId: Int, res: Resources): Bitmap = BitmapFactory.decodeResource(res, resId)


// Draws this bitmap centered over shadowBitmap onto a new bitmap
// The new bitmap has the size and config of shadowBitmap
fun Bitmap.addUnderlay(shadowBitmap: Bitmap): Bitmap {
    val smallestSide = shadowBitmap.width
    val biggestSide = shadowBitmap.height
    val smallPicWidth = width
    val smallPicHeight = height
    val bmOverlay = Bitmap.createBitmap(smallestSide, biggestSide, shadowBitmap.config)
    val canvas = Canvas(bmOverlay)

    canvas.drawBitmap(shadowBitmap, Matrix(), null)
    // The offsets center this bitmap: under a 100x120 shadow an 80x80 bitmap is drawn at (10, 20),
    // and a bitmap larger than the shadow gets negative offsets and is cropped.
    canvas.drawBitmap(this, (smallestSide - smallPicWidth) * 0.5f, (biggestSide - smallPicHeight) * 0.5f, null)

    return bmOverlay
}

fun Drawable.toUrl(width: Int = 50, height: Int = 50): String {
    // The drawable is always rendered at 100x100 and stored as lossless PNG; Base64.DEFAULT wraps
    // lines, so the data url contains line breaks.
    val base64raw = Base64.encodeToString(
        toBitmap(100, 100)
            .let {
                ByteArrayOutputStream()
                    .also { outputStream -> it.compress(Bitmap.CompressFormat.PNG, 100, outputStream) }
                    .toByteArray()
            }
    , Base64.DEFAULT)

    return "data:image/png;base64,$base64raw"
}

fun Bitmap.scaleImage(maxImageSize: Int): Bitmap {
    // Only the width sets the ratio: 1000x500 with maxImageSize 400 gives 0.4 and 400x200, while
    // 500x1000 gives 0.8 and 400x800, so the height can exceed maxImageSize and smaller images are
    // enlarged.
    val ratio: Float = maxImageSize / width.toFloat()
    val width = (ratio * width).roundToInt()
    val height = (ratio * height).roundToInt()

    return Bitmap.createScaledBitmap(this, width, height, true)
}
