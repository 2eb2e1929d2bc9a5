/*
 * Stateless no-argument callback whose invocation has no effect.
 */
package com.pelvovik.core.android.activity

internal object FollowUpEventNoOpAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
