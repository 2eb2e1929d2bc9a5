/*
 * On a successful location result, puts the location into the first slot of a shared list and
 * pushes the whole list to the add-locations dialog.
 */
package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.dialogs.DialogAddLocations
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.util.typeclasses.Result

internal class CreateTripResultHandler(
        private val locations: MutableList<Location>,
        private val dialogAddLocations: DialogAddLocations
) : (Result<Location>) -> Unit {
    override fun invoke(result: Result<Location>) {
        result
                .onSuccess {
                    // Overwrites index 0 in place, so the list needs at least one entry; an error
                    // result changes nothing.
                    locations[0] = it
                    dialogAddLocations.setLocations(locations)
                }
    }

}
