/*
 * Holds a publishable key, a card ending and a client secret, each nullable.
 */
package com.pelvovik.core.android.model.network

data class StripeSetupIntentResponse(
    val publishableKey: String? = null,
    val existingCardEnding: String? = null,
    val clientSecret: String? = null
)
