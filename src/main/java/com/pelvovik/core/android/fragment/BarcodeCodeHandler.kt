package com.pelvovik.core.android.fragment

import com.pelvovik.core.android.service.TaskManager
import com.pelvovik.core.android.util.toPipedPieces

/**
 * Routes a scanned code to task launch or patrol handling; the full unsplit code is passed on in
 * both cases.
 */
internal class BarcodeCodeHandler(private val fragment: HomeFragment) : (String) -> Unit {
    override fun invoke(code: String) {
        val pieces = code.toPipedPieces()
        val tasks = TaskManager.getInstance().getTasks()

        // A code whose first or second piece matches a task's scan code launches that task; anything else is a patrol code.
        if (pieces.getOrNull(0) != null && tasks.any { it.scanCode == pieces.getOrNull(0) }) {
            fragment.launchTask(code)
        } else if (pieces.getOrNull(1) == null || !tasks.any { it.scanCode == pieces.getOrNull(1) }) {
            fragment.handlePatrolCode(code)
        } else {
            fragment.launchTask(code)
        }
    }
}
