/*
 * Add action that ignores both arguments and does nothing.
 */
package com.pelvovik.core.android.activity

private object AddItemsBuilderOnAdd : Function2<AddItemsActivity<*>, List<*>, Unit> {
    override fun invoke(p1: AddItemsActivity<*>, p2: List<*>) = Unit
}
