/*
 * Picker completion action that passes the first chosen service event to onChoose.
 */
package com.pelvovik.core.android.activity

import com.pelvovik.core.android.helper.StaticData

internal class ChoosePickedItem(
    val onChoose: (StaticData.ServiceEvent) -> Unit,
    val choices: PickItemActivity.WithChoices<StaticData.ServiceEvent>
) : (PickItemActivity) -> Unit {

    override fun invoke(picker: PickItemActivity) {
        // first() throws NoSuchElementException when nothing is chosen.
        onChoose(choices.chosen.first())
    }
}
