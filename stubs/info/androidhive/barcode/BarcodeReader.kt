// Stand-in for the androidhive barcode reader library, written for this project: the camera
// scanner is a device and is not rebuilt, so this is a plain Fragment that delivers no scans, with
// the listener interface its host implements.
package info.androidhive.barcode

import android.util.SparseArray
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode

class BarcodeReader : Fragment() {

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode?)

        fun onScannedMultiple(barcodes: MutableList<Barcode>?)

        fun onBitmapScanned(sparseArray: SparseArray<Barcode>?)

        fun onScanError(errorMessage: String?)

        fun onCameraPermissionDenied()
    }
}
