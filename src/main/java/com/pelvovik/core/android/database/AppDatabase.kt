/*
 * Room database at version 1 with TaskItem as its only entity; Converters applies database-wide,
 * and Room generates the taskItemDao implementation.
 */
package com.pelvovik.core.android.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pelvovik.core.android.database.dao.TaskItemDao
import com.pelvovik.core.android.model.entity.TaskItem

@Database(entities = [TaskItem::class], version = 1)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskItemDao(): TaskItemDao
}
