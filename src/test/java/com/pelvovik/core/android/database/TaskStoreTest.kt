/*
 * Checks the task DAO against the database the application itself builds: two tasks are inserted,
 * read back through each lookup, one is updated and then deleted, and the table is cleared. Every
 * read-back check compares whole TaskItem objects, so they pass only if TaskItem equality holds
 * between the saved object and the one read back, evidence list included.
 */
package com.pelvovik.core.android.database

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.model.entity.TaskItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task store as the app opens it: saved tasks read back by each query, then deleted. */
@RunWith(RobolectricTestRunner::class)
class TaskStoreTest {
    /**
     * The DAO belongs to the application's own database, not to one made for the test, so it runs
     * the same schema the app uses.
     */
    private val dao = BaseApplication.instance.database.taskItemDao()

    @Test
    fun tasksAreSavedReadBackAndDeleted() {
        val patrol = TaskItem(id = "t1", scheduleKey = "k1", name = "Patrol gate", assetId = "a1", scanCode = "QR-1",
            status = TaskItem.Status.NEW, evidence = listOf(TaskItem.Evidence(id = "e1")))
        val template = TaskItem(id = "t2", scheduleKey = "k1", name = "Clean lobby", isTemplate = true)
        dao.insertTaskItems(listOf(patrol, template))

        assertEquals(patrol, dao.getTaskById("t1"))
        assertEquals(listOf(patrol), dao.getTasksByAssignId("a1"))
        // Only the template comes back, so the patrol task, which was built without isTemplate,
        // must be stored with it false.
        assertEquals(listOf(template), dao.getTasksByIsTemplate(true))
        assertEquals(patrol, dao.getTaskByScanCode("QR-1"))

        // The update finds the row by id; the copy keeps id t1 and changes only the status.
        dao.updateTaskItem(patrol.copy(status = TaskItem.Status.IN_PROGRESS))
        assertEquals(TaskItem.Status.IN_PROGRESS, dao.getTaskById("t1")?.status)

        dao.deleteTaskItem(patrol)
        assertNull(dao.getTaskById("t1"))
        dao.clearTasks()
        assertEquals(emptyList<TaskItem>(), dao.getAllTasks())
    }
}
