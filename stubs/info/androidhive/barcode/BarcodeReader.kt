// Stand-in for the androidhive barcode reader library, written for this project: the camera
// scanner is a device and is not rebuilt, so this is a plain Fragment that delivers no scans, with
// the listener interface its host implements. Its view is an empty frame where the camera would be.
package info.androidhive.barcode

import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode

/**
 * Asks for no camera permission, so onCameraPermissionDenied never fires, while the library's
 * reader requests it when started.
 */
class BarcodeReader : Fragment() {

    /** An empty camera area: a fragment placed by a layout must make a view. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = View(inflater.context)

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode?)

        fun onScannedMultiple(barcodes: MutableList<Barcode>?)

        fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)

        fun onScanError(errorMessage: String?)

        fun onCameraPermissionDenied()
    }
}
