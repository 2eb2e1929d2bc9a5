/*
 * Edit action that ignores the item and activity and does nothing.
 */
package com.pelvovik.core.android.activity

private object AddItemsBuilderOnEdit : Function2<Any?, AddItemsActivity<*>, Unit> {
    override fun invoke(p1: Any?, p2: AddItemsActivity<*>) = Unit
}
