// Stand-in for the signature pad library's SignedListener, written for this project: what
// SignaturePad tells its owner when signing starts, when a stroke is signed and when it is cleared.
package se.warting.signatureview.views

interface SignedListener {
    fun onStartSigning()

    fun onSigned()

    fun onClear()
}
