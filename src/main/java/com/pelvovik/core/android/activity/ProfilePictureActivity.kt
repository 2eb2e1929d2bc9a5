/*
 * Lets the user pick, clear or replace a profile photo and upload it. A picked image is kept as a
 * string in newImage and previewed by decoding it as base64. Confirm is enabled only while
 * newImage is set, and confirming sends it with patchPhoto; success closes the screen, while
 * failure hides the progress and shows the error.
 */
package com.pelvovik.core.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.network.UploadPhotoRequest
import com.pelvovik.core.android.service.NetworkServices
import com.pelvovik.core.android.service.PersistenceServices
import com.pelvovik.core.android.util.base64ToByteArray
import com.pelvovik.core.android.util.glideBind
import com.pelvovik.core.android.util.load
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import com.pelvovik.core.android.util.visibleOrGone

class ProfilePictureActivity : SRBaseActivity() {
    /**
     * Null until an image is picked, and reset to null by the delete button; only a non-null value
     * is uploaded.
     */
    private var newImage: String? = null

    private val networkServices = NetworkServices.getInstance()
    private val persistenceServices = PersistenceServices.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_picture)

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { onBackPressed() }

        val existing = persistenceServices.user?.general?.photoUrl
        // Delete shows only when the stored photo URL is not null or blank.
        findViewById<ImageButton>(R.id.deleteImageButton).visibleOrGone(!existing.isNullOrBlank())
        existing?.let { findViewById<ImageButton>(R.id.imageView).glideBind(it) }
        // Clearing only resets the local choice and disables confirm; no request is sent.
        findViewById<ImageButton>(R.id.deleteImageButton).setOnClickListener { setImage(null) }
        // Passing null leaves selectFromCameraNotGallery unset.
        findViewById<ImageButton>(R.id.imageView).setOnClickListener { getImage(null) }
        findViewById<Button>(R.id.confirmButton).setOnClickListener { confirmClicked() }
        // Stays disabled until setImage receives a non-null image, so the stored photo alone
        // cannot be resubmitted.
        findViewById<Button>(R.id.confirmButton).isEnabled = false
    }

    private fun getImage(choice: Boolean?) {
        PickImageActivity.Builder().apply {
            title = getString(R.string.upload_profile_photo_title)
            selectFromCameraNotGallery = choice
            cropAsSquareNotRectangle = true
            // The picked image arrives as a string and goes through setImage, which decodes it as
            // base64 for the preview.
            outputString = { setImage(it) }
        }.startFrom(this)
    }

    private fun setImage(newImage: String?) {
        val nothing = newImage == null
        findViewById<ImageButton>(R.id.deleteImageButton).visibleOrGone(!nothing)
        if (newImage == null) {
            findViewById<ImageButton>(R.id.imageView).setImageResource(R.drawable.icon_upload_profile)
        } else {
            findViewById<ImageButton>(R.id.imageView).load(newImage.base64ToByteArray(), this)
        }
        findViewById<Button>(R.id.confirmButton).isEnabled = !nothing

        this.newImage = newImage
    }

    private fun confirmClicked() {
        // Confirm is enabled only when an image is set, but this guard still prevents a request if
        // newImage is null.
        val image = this.newImage ?: return
        showProgress(true)

        val request = UploadPhotoRequest(image)
        // On success the screen finishes without hiding the progress; only the error path hides it
        // and shows the message.
        networkServices.usersAPI.patchPhoto(request).subscribeOnceUI { result ->
            result.onSuccess { finish() }
            result.onError {
                showProgress(false)
                showSnackBar(it.localizedMessage)
            }
        }
    }
}
