/*
 * Shows one photo large on screen with a fade transition. The photo comes either from base64 data
 * or from a URL with a placeholder, and tapping the background or the close button leaves the
 * screen. The image is bound in onResume, so it is loaded again each time the screen returns to
 * the foreground. Any exception during loading finishes the activity.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.DrawableRes

import com.makeramen.roundedimageview.RoundedImageView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load

class BiggerPhotoActivity: BuiltActivity() {
    /**
     * When both are given, base64 wins and url is ignored. placeholder is only used on the URL
     * path.
     */
    class Builder(val url: String?, val base64: String? = null): BuilderFor<BiggerPhotoActivity>(BiggerPhotoActivity::class.java) {
        @DrawableRes
        var placeholder: Int = R.drawable.placeholder_image
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        useFadeTransition()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bigger_photo)

        findViewById<FrameLayout>(R.id.backgroundView).setOnClickListener {
            onBackPressed()
        }

        findViewById<ImageView>(R.id.closeView).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        val builder = superBuilder as Builder

        val photoUrl = builder.url
        val photoData = builder.base64

        val placeholder = builder.placeholder

        try {
            // A decode failure of bad base64 data throws and is caught below, closing the screen.
            if (photoData != null) {
                findViewById<RoundedImageView>(R.id.imageView).load(photoData.base64ToByteArray())
            } else {
                findViewById<RoundedImageView>(R.id.imageView).glideBind(photoUrl, null, placeholder)
            }
        } catch (ignored: Exception) {
            finish()
        }
    }


}
