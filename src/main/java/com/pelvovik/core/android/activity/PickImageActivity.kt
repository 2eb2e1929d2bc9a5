/*
 * Lets the user pick an image from the camera, the gallery or a chooser dialog, or takes one
 * passed in as a url, bitmap or base64 string, then returns it through the builder's callbacks.
 * onCreate reads the Builder, and when no input image is given it sets a flag so that onResume
 * starts picking after a short delay. Camera and gallery both go through one result launcher,
 * whose callback hands the image uri to setImage. When cropAsSquareNotRectangle is null the image
 * is returned at once; otherwise the crop view is shown and the positive button returns the
 * cropped image.
 */
package com.pelvovik.core.android.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.canhub.cropper.CropImageView
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.BitmapUtil
import com.pelvovik.core.android.util.aspectFitInside
import com.pelvovik.core.android.util.encodeToBase64String
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.visibleOrGone
import kotlinx.android.synthetic.main.activity_pick_image.*
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class PickImageActivity : BuiltActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        useFadeTransition()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_image)
        appStatePolicy = AppStatePolicy.ALLOW

        // superBuilder must be a PickImageActivity.Builder, or this cast throws
        // ClassCastException.
        builder = superBuilder as Builder

        titleTextView.text = builder.title ?: getString(R.string.add_media_label)

        val inputUrl = builder.inputUrl
        var inputBitmap = builder.inputBitmap
        val inputBase64 = builder.inputBase64

        // A base64 input replaces any bitmap given directly.
        if (inputBase64 != null) {
            inputBitmap = BitmapUtil.getFromBase64(inputBase64)
        }

        if (inputUrl == null && inputBitmap == null) {
            getImageOnResume = true
        } else {
            // When both a url and a bitmap are given, both are set in that order, so the bitmap
            // replaces the url's image in the crop view.
            inputUrl?.let {
                val imageUri = Uri.parse(it)
                setImage(imageUri)
            }

            inputBitmap?.let { setImage(it) }
        }

        // Only true forces a 1:1 ratio; false leaves the crop view's own ratio setting.
        if (builder.cropAsSquareNotRectangle == true) {
            cropImageView.setAspectRatio(1, 1)

        }

        cropImageView.guidelines = CropImageView.Guidelines.OFF
        cropImageView.isShowCropOverlay = true

        backButton.setOnClickListener { onBackPressed() }
        negativeButton.setOnClickListener { onBackPressed() }
        positiveButton.setOnClickListener { finishSuccess() }
    }

    override fun onResume() {
        super.onResume()

        // The chooser was shown but no image is on screen, so close.
        if (chooserLaunched && activityLayout.visibility != View.VISIBLE) {
            finish()
        }

        if (getImageOnResume) {
            // getImageOnResume is cleared below, so picking starts only once per onCreate and not
            // on every later resume.
            after(100) { getImage(builder.selectFromCameraNotGallery) }
        }

        getImageOnResume = false
    }

    private fun getImage(selectFromCameraNotGallery: Boolean?) {
        // Any value stored under this key forces the chooser, whatever selectFromCameraNotGallery
        // says.
        if (DebugActivity.peek("camera.gallery") != null) {
            launchChooser()
            return
        }

        when (selectFromCameraNotGallery) {
            true -> launchCamera()
            false -> launchGallery()
            null -> launchChooser()
        }
    }

    private fun setImage(imageUri: Uri) {
        try {
            // A null crop setting means no cropping: the image is decoded and returned straight
            // away.
            if (builder.cropAsSquareNotRectangle == null) {
                val bitmap = BitmapUtil.getFromUri(contentResolver, imageUri)
                finishSuccess(bitmap)
            } else {
                activityLayout.visibleOrGone(true)
                cropImageView.setImageUriAsync(imageUri)
            }
        } catch (e: FileNotFoundException) {
            showSnackBar(getString(R.string.error_could_not_access_image))
        }
    }

    private fun setImage(imageBitmap: Bitmap) {
        activityLayout.visibleOrGone(true)
        cropImageView.setImageBitmap(imageBitmap)
    }

    private fun finishSuccess(fullImage: Bitmap? = null) {
        // finish only asks for the close, so the callbacks below still run in this call.
        finish()

        // A passed bitmap wins; with none, the crop view's cropped image is used, and if that is
        // null too no callback runs.
        val image = fullImage ?: cropImageView.croppedImage ?: return
        val aspectFitImage = image.aspectFitInside(shrunkImageSide)

        builder.outputBitmap.invoke(aspectFitImage)
        builder.outputString.invoke(aspectFitImage.encodeToBase64String())
    }

    private fun launchChooser() {
        // Makes onResume close the activity if the user comes back with no image on screen.
        chooserLaunched = true

        DialogActivity.OldBuilder().apply {
            title = getString(R.string.label_image_source)
            message = getString(R.string.label_select_image_source)
            positiveString = getString(R.string.camera_action)
            positiveAction = { it.close(); launchCamera() }
            negativeString = getString(R.string.action_gallery)
            negativeAction = { it.close(); launchGallery() }
            startFrom(this@PickImageActivity)
        }
    }

    private fun launchCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Cleared so that the resume after the permission dialog does not close the activity.
            chooserLaunched = false
            // The request code is not checked in onRequestPermissionsResult, so any result is
            // treated as this request.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        } else {
            reallyLaunchCamera()
        }
    }

    private fun reallyLaunchCamera() {
        try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                showSnackBar(getString(R.string.label_no_camera_available))
                return
            }

            // The camera writes to this temp file in filesDir. Its content uri is kept in tempUri
            // because the capture result may carry no data uri.
            val image = File.createTempFile("camera", ".jpg", filesDir)
            val uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authorities), image)
            tempUri = uri

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            imageGetter.launch(intent)
        } catch (e: IOException) {
        }
    }

    private fun launchGallery() {
        val intent = Intent()
                .setAction(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
        imageGetter.launch(intent)
    }

    /**
     * Registered as a property initializer so that it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val imageGetter = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            // Fall back to the camera's output file when the result carries no uri.
            val imageUri = it.data?.data ?: tempUri

            if (imageUri != null) {
                setImage(imageUri)
                // tempUri is cleared only once an image has been used.
                tempUri = null
            }
        } else {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults array, as when the request is cancelled, gives null and closes the
        // activity.
        when (grantResults.firstOrNull()) {
            PackageManager.PERMISSION_GRANTED -> reallyLaunchCamera()
            else -> finish()
        }
    }

    private lateinit var builder: Builder

    private var chooserLaunched: Boolean = false
    private var getImageOnResume: Boolean = false
    private var tempUri: Uri? = null
    private val shrunkImageSide = 500

    /**
     * Fields are read once in onCreate. The output callbacks default to doing nothing, so a caller
     * that sets neither receives no image.
     */
    class Builder : BuilderFor<PickImageActivity>(PickImageActivity::class.java) {
        var title: String? = null
        var inputUrl: String? =null
        var inputBitmap: Bitmap? = null
        var inputBase64: String? = null
        var selectFromCameraNotGallery: Boolean? = null
        var cropAsSquareNotRectangle: Boolean? = null
        var outputBitmap: (bitmap: Bitmap) -> Unit = {}
        var outputString: (base64: String) -> Unit = {}
    }
}
