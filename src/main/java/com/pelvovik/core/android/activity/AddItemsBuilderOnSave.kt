/*
 * Save action that ignores both lists and does nothing.
 */
package com.pelvovik.core.android.activity

private object AddItemsBuilderOnSave : Function2<List<*>, List<*>, Unit> {
    override fun invoke(p1: List<*>, p2: List<*>) = Unit
}
