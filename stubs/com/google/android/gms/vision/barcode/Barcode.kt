// Stand-in for Play services vision's Barcode, written for this project (the library is not
// served here): one scanned code, holding the raw value the app reads.
package com.google.android.gms.vision.barcode

/**
 * Holds only rawValue, unlike Play services vision's Barcode, which also has displayValue and
 * format.
 */
class Barcode(val rawValue: String)
