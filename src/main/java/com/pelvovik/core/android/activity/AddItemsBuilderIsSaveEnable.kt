/*
 * Predicate that returns true for every Int it is given.
 */
package com.pelvovik.core.android.activity

private object AddItemsBuilderIsSaveEnable : Function1<Int, Boolean> {
    override fun invoke(p1: Int) = true
}
