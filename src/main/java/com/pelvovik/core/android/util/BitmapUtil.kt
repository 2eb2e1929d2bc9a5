/*
 * Decodes bitmaps from content uris, base64 strings and urls, and drives Glide loads into image
 * views. getFromUri decodes with the platform decoder for the running API level, then reorients
 * the result from the image's EXIF data, which opens the same uri a second time. glideFromUrl uses
 * a base64 copy held by MediaManager when one exists and only otherwise starts a Glide load.
 */
package com.pelvovik.core.android.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.pelvovik.core.android.service.MediaManager

class BitmapUtil {

    companion object {

        /**
         * Below API 28 the MediaStore decoder is used, and from 28 on ImageDecoder decodes the
         * same uri; neither path applies EXIF rotation, which getFromUri adds afterwards.
         */
        private fun getFromUriNotOriented(contentResolver: ContentResolver, uri: Uri): Bitmap =
                if (Build.VERSION.SDK_INT < 28) {
                    MediaStore.Images.Media.getBitmap(contentResolver, uri)
                } else {
                    var source = ImageDecoder.createSource(contentResolver, uri)
                    ImageDecoder.decodeBitmap(source)
                }

        fun clearDiskCache(context: Context) {
            Glide.get(context).clearDiskCache()
        }

        fun getFromUri(contentResolver: ContentResolver, uri: Uri): Bitmap =
                getFromUriNotOriented(contentResolver, uri).orientedFromExifInfo(contentResolver, uri)

        fun getFromBase64(base64: String): Bitmap {
            val byteArray = base64.base64ToByteArray()
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }

        // Loads the url (or its cached base64 copy) into a Bitmap and passes it to the provided callback
        fun glideFromUrl(url: String, view: View, then: (Bitmap) -> Unit) {
            val base64 = MediaManager.getInstance().getBase64ForUrl(url)
            // With a cached copy the callback runs synchronously on the calling thread and no
            // Glide request is made.
            base64?.let {
                then(getFromBase64(base64))
                return
            }

            // The Glide path is asynchronous and tied to the view's lifecycle; if the load fails,
            // then is never called.
            Glide.with(view).asBitmap().load(url).into(
                    object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            then(resource)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {}
                    }
            )
        }

        fun loadFromUrl(imageView: ImageView, url: String, placeholder: Int) {
            // Urls without a query are retried with "?fallback" on error
            Glide.with(imageView).load(url).apply {
                if (!url.contains("?")) {
                    error(Glide.with(imageView).load("$url?fallback"))
                }
            }.placeholder(placeholder).into(imageView)
        }
    }

}
