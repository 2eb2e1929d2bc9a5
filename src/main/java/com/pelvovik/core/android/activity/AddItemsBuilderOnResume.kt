/*
 * Resume action that does nothing.
 */
package com.pelvovik.core.android.activity

private object AddItemsBuilderOnResume : Function0<Unit> {
    override fun invoke() = Unit
}
