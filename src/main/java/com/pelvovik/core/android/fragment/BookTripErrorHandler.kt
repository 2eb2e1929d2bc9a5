/*
 * Reports a failed trip booking on the home fragment, either as a payment problem or as a generic
 * snack bar message.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.network.APIError

internal class BookTripErrorHandler(private val fragment: HomeFragment) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = with(fragment) {
        // Only an APIError with status 422 counts as a payment problem; every other error gets the
        // generic label.
        if (error is APIError && error.status == 422) {
            showPaymentProblem()
        } else {
            showSnackBar(R.string.trip_book_trip_error_label)
        }
    }
}
