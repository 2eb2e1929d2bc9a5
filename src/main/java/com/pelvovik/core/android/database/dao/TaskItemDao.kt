/*
 * Room queries over the tasks table, with lookups by key fields, whole-word text search and
 * conflict-replacing inserts.
 */
package com.pelvovik.core.android.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pelvovik.core.android.model.entity.TaskItem

@Dao
interface TaskItemDao {
    @Query("SELECT * FROM tasks")
    fun getAllTasks(): List<TaskItem>

    @Query("SELECT * FROM tasks WHERE taskId = :taskId")
    fun getTaskById(taskId: String): TaskItem?

    @Query("SELECT * FROM tasks WHERE assetId = :assetId")
    fun getTasksByAssignId(assetId: String): List<TaskItem>

    /**
     * REPLACE drops any existing row that conflicts on a key and writes the new one, so
     * reinserting a task overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTaskItem(taskItem: TaskItem)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTaskItems(taskItems: List<TaskItem>)

    @Update
    fun updateTaskItem(taskItem: TaskItem)

    @Delete
    fun deleteTaskItem(taskItem: TaskItem)

    /**
     * A null argument makes the comparison NULL in SQL, so it matches no rows.
     */
    @Query("SELECT * FROM tasks WHERE template =:isTemplate")
    fun getTasksByIsTemplate(isTemplate: Boolean?): List<TaskItem>

    /**
     * The needle sits between (\W|^) and (\W|$), so it must stand as a whole word in taskId,
     * description or caption: 42 matches Task 42 but not Task 420, and the needle is read as a
     * regex.
     */
    @Query("SELECT * FROM tasks WHERE taskId REGEXP '(\\W|^)' || :needle || '(\\W|\$)' OR description REGEXP '(\\W|^)' || :needle || '(\\W|\$)' OR caption REGEXP '(\\W|^)' || :needle || '(\\W|\$)'")
    fun matchTasks(needle: String): List<TaskItem>

    @Query("SELECT * FROM tasks WHERE taskId REGEXP '(\\W|^)' || :needle || '(\\W|\$)' OR description REGEXP '(\\W|^)' || :needle || '(\\W|\$)' OR caption REGEXP '(\\W|^)' || :needle || '(\\W|\$)' LIMIT 1")
    fun matchTask(needle: String): TaskItem?

    @Query("SELECT * FROM tasks WHERE scanCode =:scanCode")
    fun getTaskByScanCode(scanCode: String?): TaskItem?

    @Query("DELETE FROM tasks")
    fun clearTasks()

}
