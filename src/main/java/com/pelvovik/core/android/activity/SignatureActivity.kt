/*
 * Lets the user draw a signature and returns it as a bitmap through the Builder's outputBitmap
 * callback. An optional image string from the Builder is shown first, and the pad's listener keeps
 * the confirm and clear buttons in step with the pad.
 */
package com.pelvovik.core.android.activity

import android.graphics.Bitmap
import android.os.Bundle

import com.pelvovik.core.android.R
import com.pelvovik.core.android.service.MediaManager
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBindOrGone
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.visibleOrGone

import kotlinx.android.synthetic.main.activity_signature.*

import se.warting.signatureview.views.SignedListener

class SignatureActivity : BuiltActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signature)

        // The cast expects the activity to have been started from a SignatureActivity.Builder; any
        // other builder type throws ClassCastException here.
        val builder = superBuilder as Builder
        if(builder.image!=null) {
            val base64 = MediaManager.getInstance().getBase64ForUrl(builder.image!!)
            clearButton.visibleOrGone(true)
            imageView.visibleOrGone(true)
            // When MediaManager has no base64 for this string, the image is bound from the string
            // itself, with a placeholder.
            if(base64!=null) {
                imageView.load(base64.base64ToByteArray())
            } else {
                imageView.glideBindOrGone(builder.image!!, placeholder = R.drawable.background_rounded)
            }
        }
        signature_pad.setOnSignedListener(object: SignedListener {
            override fun onStartSigning() {
                confirmButton.isEnabled = true
            }

            override fun onSigned() {
                confirmButton.isEnabled = true
                clearButton.visibleOrGone(true)
            }

            // Clearing the pad also hides the preset image and disables confirm until signing
            // starts again.
            override fun onClear() {
                imageView.visibleOrGone(false)
                confirmButton.isEnabled = false
                clearButton.visibleOrGone(false)
            }

        })

        clearButton.setOnClickListener {
            signature_pad.clear()
            imageView.visibleOrGone(false)
        }

        confirmButton.setOnClickListener {
            val bitmap = signature_pad.signatureBitmap
            // The bitmap goes to the callback before finish() is called.
            builder.outputBitmap(bitmap)
            finish()
        }

        backButton.setOnClickListener { onBackPressed() }
    }

    class Builder: BuiltActivity.BuilderFor<SignatureActivity>(SignatureActivity::class.java) {
        var image:String? = null
        /**
         * Defaults to a no-op, so confirming without setting it just closes the screen.
         */
        var outputBitmap: (Bitmap) -> Unit = {}
    }
}
