/*
 * No-op row binder that returns the given view without changing it.
 */
package com.pelvovik.core.android.activity

import android.view.View
import com.pelvovik.core.android.helper.GenericListAdapter

private object AddItemsBuilderAdapter :
    Function4<Any?, View, GenericListAdapter<*>, AddItemsActivity<*>, View> {
    override operator fun invoke(
        item: Any?,
        view: View,
        adaptor: GenericListAdapter<*>,
        addItemsActivity: AddItemsActivity<*>
    ) = view
}
