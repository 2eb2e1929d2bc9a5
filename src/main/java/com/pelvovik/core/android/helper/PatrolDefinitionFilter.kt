/*
 * Holds the chosen criteria for patrol definitions and combines them with AND: a definition passes
 * only if it satisfies every non-empty criterion.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.activity.PatrolDefinitionFilterActivity
import com.pelvovik.core.android.model.entity.PatrolDefinition
import com.pelvovik.core.android.util.overlaps

data class PatrolDefinitionFilter(
    val businessClients: List<String> = listOf(),
    val sites: List<String> = listOf(),
    val departments: List<String> = listOf(),
    val chosenVisibilities: List<PatrolDefinitionFilterActivity.Visibility> = listOf()
){

    fun filter(patrolDefs: List<PatrolDefinition>) =
        patrolDefs.filter { matches(it) }

    /**
     * An empty list means that criterion is off. For example, two sites plus one department give a
     * count of 2.
     */
    fun count(): Int { // counts enabled filters, not filter items
        var count = 0
        if (sites.isNotEmpty()) count++
        if (departments.isNotEmpty()) count++
        if (businessClients.isNotEmpty()) count++
        if (chosenVisibilities.isNotEmpty()) count++
        return count
    }

    /**
     * Client and site need an exact id match, and departments need at least one shared id. A null
     * id or a null department list fails any enabled criterion.
     */
    private fun matches(patrolDef: PatrolDefinition): Boolean {

        // nullsafe short circuit if enabled filter does not match ent
        if (businessClients.isNotEmpty())
            if (!businessClients.contains(patrolDef.businessClient?.id))
                return false
        if (sites.isNotEmpty())
            if (!sites.contains(patrolDef.site?.id))
                return false
        if (departments.isNotEmpty())
            if (!(patrolDef.departmentIds?.overlaps(departments) ?: false))
                return false
        // When no visibility is chosen, archived definitions are hidden.
        if (chosenVisibilities.isEmpty() && patrolDef.isArchived())
            return false

        return true
    }

}
