/*
 * Hosts a BarcodeReader fragment and returns one scanned string to the caller as an activity
 * result, then finishes. Callers register through launcherAndHandler, which wraps a private
 * ActivityResultContract that builds the launch intent and turns the result into a Result<String>.
 * Camera scans, text typed into a hidden field, and the debug hook all end in onScannedString.
 * Scan errors and a denied camera permission go through onScanError with a custom result code.
 */
package com.pelvovik.core.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.Fragment

import com.google.android.gms.vision.barcode.Barcode
import com.pelvovik.core.android.R
import com.pelvovik.core.android.util.after
import com.pelvovik.core.android.util.visibleOrGone
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.asErrorResult
import com.pelvovik.core.android.util.typeclasses.asResult

import info.androidhive.barcode.BarcodeReader

class BarcodeScannerActivity : SRBaseActivity(), BarcodeReader.BarcodeReaderListener {
    /**
     * Assigned in onCreate from the fragment declared in the layout; the cast throws if that
     * fragment is of another type.
     */
    private lateinit var barcodeReader: BarcodeReader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_barcode_scanner)

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }

        // The title is replaced only when the launcher passed one; otherwise the layout's text
        // stays.
        if(intent.hasExtra(KEY_TITLE)) {
            findViewById<TextView>(R.id.titleTextView).text = intent.getStringExtra(KEY_TITLE)
        }

        barcodeReader = supportFragmentManager.findFragmentById(R.id.barcodeFragment) as BarcodeReader

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.setOnLongClickListener { onHiddenQrCodeLongClick(this) }
        findViewById<Button>(R.id.hiddenQrCodeSubmitButton).setOnClickListener { onHiddenQrCodeSubmit(this) }
        // In debug mode a supplied string is delivered as a scan result after a 2000 ms delay.
        DebugActivity.bindIfEnabledTo(this, titleTextView) { str ->
            after(2000L) {
                onScannedString(str)
            }
        }
    }

    /**
     * it is this activity. Returning true consumes the long press, so no further long-click
     * handling runs.
     */
    private fun onHiddenQrCodeLongClick(it: BarcodeScannerActivity): Boolean {
        val hiddenQrCodeEditText = it.findViewById<EditText>(R.id.hiddenQrCodeEditText)
        hiddenQrCodeEditText.visibleOrGone(true)
        val submitButton = it.findViewById<Button>(R.id.hiddenQrCodeSubmitButton)
        submitButton.visibleOrGone(true)
        return true
    }

    /**
     * Whatever is typed, including an empty string, is returned exactly as if it had been scanned.
     */
    private fun onHiddenQrCodeSubmit(it: BarcodeScannerActivity) {
        val hiddenQrCodeEditText = it.findViewById<EditText>(R.id.hiddenQrCodeEditText)
        val str = hiddenQrCodeEditText.text.toString()
        it.onScannedString(str)
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) {

    }

    /**
     * Every success path ends here, setting RESULT_OK with the code under KEY_CODE before
     * finishing.
     */
    fun onScannedString(barcode: String) {
        val data = Intent().putExtra(KEY_CODE, barcode)
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * A null barcode is reported as an error with the error_scanning message instead of as an
     * empty result.
     */
    override fun onScanned(barcode: Barcode?) {
        barcode?.let { value ->
            onScannedString(value.rawValue)
        } ?: onScanError(getString(R.string.error_scanning))
    }

    /**
     * Only the first barcode is used; a null or empty list gives null and so ends on the error
     * path.
     */
    override fun onScannedMultiple(barcodes: MutableList<Barcode>?) {
        onScanned(barcodes?.firstOrNull())
    }

    override fun onScanError(errorMessage: String?) {
        val data = Intent().putExtra(KEY_ERROR, errorMessage)
        setResult(RESULT_CODE_ERROR, data)
        finish()
    }

    override fun onCameraPermissionDenied() {
        onScanError(getString(R.string.error_camera_permission_denied))
    }

    companion object {
        private const val KEY_TITLE = "barcode.scanner.title"

        private const val KEY_CODE = "barcode.scanner.code"

        private const val KEY_ERROR = "barcode.scanner.error"

        /**
         * A custom code that differs from RESULT_OK and RESULT_CANCELED, so parseResult can tell
         * errors apart from both.
         */
        private const val RESULT_CODE_ERROR = 8642

        private class BarcodeScannerContract: ActivityResultContract<String, Result<String>>() {
            override fun createIntent(context: Context, title: String?): Intent {
                return Intent(context, BarcodeScannerActivity::class.java).apply {
                    title?.let {
                        putExtra(KEY_TITLE, it)
                    }
                }
            }

            /**
             * RESULT_OK gives a success holding the code, or "" if the extra is missing. The error
             * code gives an error Result wrapping the message. Anything else, such as
             * RESULT_CANCELED after the back button calls finish without a result, becomes a
             * success with "", so callers see a cancel as an empty string.
             */
            override fun parseResult(resultCode: Int, intent: Intent?): Result<String> {
                return when (resultCode) {
                    RESULT_OK -> {
                        val code = intent?.getStringExtra(KEY_CODE) ?: ""
                        asResult(code)
                    }
                    RESULT_CODE_ERROR -> {
                        val message = intent?.getStringExtra(KEY_ERROR) ?: ""
                        val error = asErrorResult<String>(Throwable(message))
                        error
                    }
                    else -> {
                        return asResult("")
                    }
                }
            }
        }

        /**
         * registerForActivityResult must run before the activity reaches STARTED, so callers
         * should call this during creation and keep the returned launcher.
         */
        fun launcherAndHandler(activity: ComponentActivity, b: (Result<String>) -> Unit): ActivityResultLauncher<String> {
            return activity.registerForActivityResult(BarcodeScannerContract(), b)
        }

        /**
         * The same timing rule applies to the fragment: it must register before it is started.
         */
        fun launcherAndHandler(fragment: Fragment, b: (Result<String>) -> Unit): ActivityResultLauncher<String> {
            return fragment.registerForActivityResult(BarcodeScannerContract(), b)
        }
    }
}
