/*
 * Stores and loads TaskItem rows in a SQLite table named TaskItem through Room, implementing the
 * TaskItemDao interface. Writes go through three Room adapters built once in the constructor
 * (insert-or-replace, delete and update) and a shared statement that empties the table. Each write
 * runs inside its own transaction on the RoomDatabase passed in. Reads take a pooled
 * RoomSQLiteQuery, run it, and map the 38 named columns of each row back into a TaskItem through
 * the same converter instances the writes use. The cursor is closed and the query released in a
 * finally block. Four private helpers translate the two enum columns to and from their constant
 * names.
 */
package com.pelvovik.core.android.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelvovik.core.android.database.Converters;
import com.pelvovik.core.android.database.EvidenceListConverters;
import com.pelvovik.core.android.database.StringListConverters;
import com.pelvovik.core.android.model.entity.Event;
import com.pelvovik.core.android.model.entity.ScheduleItem;
import com.pelvovik.core.android.model.entity.TaskItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Silences unchecked and deprecation warnings across the whole class; it has no effect on
 * behaviour at run time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskItemDao_Impl implements TaskItemDao {
  // Database that every statement in this class runs against. It also opens the transactions used
  // by the write methods and supplies the coroutine-transaction guard called before each
  // operation. It is set once in the constructor and shared by all adapters.
  private final RoomDatabase __db;

  // Compiles and binds the INSERT OR REPLACE statement defined in the constructor. Its insert
  // overloads accept one TaskItem or a list, and every item goes through the same bind method
  // below.
  private final EntityInsertionAdapter<TaskItem> __insertionAdapterOfTaskItem;

  // Converts ScheduleItem to and from a String, and Date to and from a Long. Both the write
  // binders and every read mapper use this one instance, so the two directions must agree for a
  // row to come back unchanged.
  private final Converters __converters = new Converters();

  // Serializes the evidence list into a single String column and parses it back; the same instance
  // serves writes and reads.
  private final EvidenceListConverters __evidenceListConverters = new EvidenceListConverters();

  // Serializes departmentIds, a List of String, into one String column and parses it back on read.
  private final StringListConverters __stringListConverters = new StringListConverters();

  // Removes a row by its id and scheduleKey pair. Only those two fields of the TaskItem passed in
  // are read; the rest of the object is ignored.
  private final EntityDeletionOrUpdateAdapter<TaskItem> __deletionAdapterOfTaskItem;

  // Rewrites all 38 columns of the row matched by the id and scheduleKey of the TaskItem passed
  // in.
  private final EntityDeletionOrUpdateAdapter<TaskItem> __updateAdapterOfTaskItem;

  // Holds the DELETE FROM TaskItem statement so repeated clearTasks calls can reuse the compiled
  // form. Callers must acquire it before use and release it afterwards.
  private final SharedSQLiteStatement __preparedStmtOfClearTasks;

  // Builds the three adapters and the shared statement around the given database. No SQL is
  // executed here; each adapter only supplies its query text and its binding rules.
  public TaskItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds a TaskItem to the 38 placeholders of the insert statement. Parameter index n
    // corresponds to the nth column listed in createQuery. Adding, removing or reordering a column
    // therefore means changing that list and every index below together.
    this.__insertionAdapterOfTaskItem = new EntityInsertionAdapter<TaskItem>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes SQLite delete any existing row that conflicts on a unique or
        // primary-key constraint and then insert the new one. Inserting a task that already exists
        // therefore overwrites it instead of failing. Every column is listed, so the new row takes
        // all its values from the object, nulls included.
        return "INSERT OR REPLACE INTO `TaskItem` (`id`,`oldId`,`templateId`,`wrapsId`,`siteId`,`businessClientId`,`scheduleKey`,`schedule`,`expectedDuration`,`isTemplate`,`scanCode`,`scanAutoStart`,`scanStartOnly`,`subtasksSequentialOrder`,`status`,`assigneeImageUrl`,`assigneeFullName`,`assigneeId`,`assetId`,`name`,`taskTypeID`,`timeStarted`,`timeFinished`,`description`,`descriptionImageUrl`,`evidence`,`departmentIds`,`evidenceShortcutEnabled`,`surfaceId`,`surfaceU`,`surfaceV`,`surfaceViewPreferred`,`hidden`,`categoryIcon`,`taskCategory`,`severity`,`severityRating`,`archived`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskItem value) {
        // Each nullable field follows the same rule: a Java null binds SQL NULL and anything else
        // binds its value. This is why bindString is only reached with a non-null String.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getOldId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOldId());
        }
        if (value.getTemplateId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTemplateId());
        }
        if (value.getWrapsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getWrapsId());
        }
        if (value.getSiteId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSiteId());
        }
        if (value.getBusinessClientId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBusinessClientId());
        }
        // scheduleKey at index 7 is one of the two columns the delete and update statements match
        // on. A null here stores NULL, and a row stored that way cannot be reached by those
        // statements, because equality with NULL is never true.
        if (value.getScheduleKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getScheduleKey());
        }
        // The schedule object is flattened to text by Converters.fromScheduleItem. The null check
        // is on the converted String, so whenever the converter returns null the column stores
        // NULL, whatever the input was.
        final String _tmp = __converters.fromScheduleItem(value.getSchedule());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        // expectedDuration is an Integer widened to a long for bindLong; for example, 45 binds as
        // 45L. A null duration stores NULL, not zero.
        if (value.getExpectedDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getExpectedDuration());
        }
        // Nullable Booleans keep three states: true becomes 1, false becomes 0 and null stays
        // NULL. A stored row can therefore tell "not set" apart from false. isTemplate is called
        // twice here, once for the null check and once to unbox.
        final Integer _tmp_1;
        if (value.isTemplate() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isTemplate() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        if (value.getScanCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getScanCode());
        }
        // scanAutoStart, scanStartOnly and subtasksSequentialOrder at indices 12 to 14 use the
        // same 1, 0 or NULL encoding as isTemplate.
        final Integer _tmp_2;
        if (value.getScanAutoStart() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getScanAutoStart() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getScanStartOnly() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getScanStartOnly() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getSubtasksSequentialOrder() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getSubtasksSequentialOrder() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_4);
        }
        // status is stored by its constant name through __Status_enumToString; for example,
        // IN_PROGRESS is stored as the text IN_PROGRESS. Because the column holds names, not
        // ordinals, reordering the enum constants leaves stored rows readable. Renaming a constant
        // does not.
        if (value.getStatus() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, __Status_enumToString(value.getStatus()));
        }
        if (value.getAssigneeImageUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAssigneeImageUrl());
        }
        if (value.getAssigneeFullName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAssigneeFullName());
        }
        if (value.getAssigneeId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getAssigneeId());
        }
        if (value.getAssetId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getAssetId());
        }
        if (value.getName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getName());
        }
        if (value.getTaskTypeID() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTaskTypeID());
        }
        // Both timestamps go through Converters.fromDate to a nullable Long. A null Long, whether
        // from a null Date or from the converter, stores NULL.
        final Long _tmp_5 = __converters.fromDate(value.getTimeStarted());
        if (_tmp_5 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_5);
        }
        final Long _tmp_6 = __converters.fromDate(value.getTimeFinished());
        if (_tmp_6 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _tmp_6);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getDescription());
        }
        if (value.getDescriptionImageUrl() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getDescriptionImageUrl());
        }
        // Evidence and departmentIds are each stored as one String produced by their own list
        // converter. The column holds whatever text that converter emits, and a null result stores
        // NULL.
        final String _tmp_7 = __evidenceListConverters.mapListToString(value.getEvidence());
        if (_tmp_7 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, _tmp_7);
        }
        final String _tmp_8 = __stringListConverters.mapListToString(value.getDepartmentIds());
        if (_tmp_8 == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, _tmp_8);
        }
        final Integer _tmp_9;
        if (value.getEvidenceShortcutEnabled() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.getEvidenceShortcutEnabled() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_9);
        }
        if (value.getSurfaceId() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getSurfaceId());
        }
        // surfaceU and surfaceV are Doubles bound as REAL values. A null stores NULL, not 0.0, so
        // an unset coordinate stays distinguishable from the origin.
        if (value.getSurfaceU() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindDouble(30, value.getSurfaceU());
        }
        if (value.getSurfaceV() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindDouble(31, value.getSurfaceV());
        }
        final Integer _tmp_10;
        if (value.getSurfaceViewPreferred() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.getSurfaceViewPreferred() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindLong(32, _tmp_10);
        }
        final Integer _tmp_11;
        if (value.getHidden() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.getHidden() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, _tmp_11);
        }
        if (value.getCategoryIcon() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getCategoryIcon());
        }
        if (value.getTaskCategory() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getTaskCategory());
        }
        // severity is plain free text at index 36. It is separate from severityRating at index 37,
        // which holds an enum stored by name.
        if (value.getSeverity() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getSeverity());
        }
        // severityRating goes through __SeverityRating_enumToString. A constant that helper has no
        // case for throws IllegalArgumentException during binding, so the insert fails before the
        // statement executes.
        if (value.getSeverityRating() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, __SeverityRating_enumToString(value.getSeverityRating()));
        }
        // archived is the 38th and last placeholder. The number of question marks in createQuery
        // must stay equal to the highest index bound in this method.
        final Integer _tmp_12;
        if (value.getArchived() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = value.getArchived() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindLong(38, _tmp_12);
        }
      }
    };
    // Delete adapter. Only the key columns are bound, so the other fields of the TaskItem passed
    // in have no effect on which row is removed.
    this.__deletionAdapterOfTaskItem = new EntityDeletionOrUpdateAdapter<TaskItem>(__db) {
      @Override
      public String createQuery() {
        // Both conditions must match. Under SQL equality a NULL id or scheduleKey compares as
        // unknown, so an object with either field null deletes nothing.
        return "DELETE FROM `TaskItem` WHERE `id` = ? AND `scheduleKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskItem value) {
        // Index 1 is id and index 2 is scheduleKey, in the same order as the WHERE clause.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getScheduleKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getScheduleKey());
        }
      }
    };
    // Update adapter. It rewrites every column of the matched row from the object, so any field
    // left null on the object overwrites the stored value with NULL.
    this.__updateAdapterOfTaskItem = new EntityDeletionOrUpdateAdapter<TaskItem>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement and undoes its own changes if it would break a
        // constraint. The row is located by the WHERE clause, whose two placeholders are indices
        // 39 and 40, after the 38 SET values.
        return "UPDATE OR ABORT `TaskItem` SET `id` = ?,`oldId` = ?,`templateId` = ?,`wrapsId` = ?,`siteId` = ?,`businessClientId` = ?,`scheduleKey` = ?,`schedule` = ?,`expectedDuration` = ?,`isTemplate` = ?,`scanCode` = ?,`scanAutoStart` = ?,`scanStartOnly` = ?,`subtasksSequentialOrder` = ?,`status` = ?,`assigneeImageUrl` = ?,`assigneeFullName` = ?,`assigneeId` = ?,`assetId` = ?,`name` = ?,`taskTypeID` = ?,`timeStarted` = ?,`timeFinished` = ?,`description` = ?,`descriptionImageUrl` = ?,`evidence` = ?,`departmentIds` = ?,`evidenceShortcutEnabled` = ?,`surfaceId` = ?,`surfaceU` = ?,`surfaceV` = ?,`surfaceViewPreferred` = ?,`hidden` = ?,`categoryIcon` = ?,`taskCategory` = ?,`severity` = ?,`severityRating` = ?,`archived` = ? WHERE `id` = ? AND `scheduleKey` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TaskItem value) {
        // Indices 1 to 38 are bound exactly as in the insert adapter, one per SET column, in
        // order.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getOldId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getOldId());
        }
        if (value.getTemplateId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTemplateId());
        }
        if (value.getWrapsId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getWrapsId());
        }
        if (value.getSiteId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSiteId());
        }
        if (value.getBusinessClientId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getBusinessClientId());
        }
        if (value.getScheduleKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getScheduleKey());
        }
        // Same schedule conversion as the insert path, so an updated row reads back through
        // Converters.toScheduleItem the same way an inserted one does.
        final String _tmp = __converters.fromScheduleItem(value.getSchedule());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp);
        }
        if (value.getExpectedDuration() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getExpectedDuration());
        }
        // Boolean columns again map true to 1, false to 0 and null to NULL.
        final Integer _tmp_1;
        if (value.isTemplate() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isTemplate() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_1);
        }
        if (value.getScanCode() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getScanCode());
        }
        final Integer _tmp_2;
        if (value.getScanAutoStart() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = value.getScanAutoStart() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_2);
        }
        final Integer _tmp_3;
        if (value.getScanStartOnly() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = value.getScanStartOnly() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_3);
        }
        final Integer _tmp_4;
        if (value.getSubtasksSequentialOrder() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getSubtasksSequentialOrder() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindLong(14, _tmp_4);
        }
        // status takes the same name encoding as on insert, so rows written by either path decode
        // identically.
        if (value.getStatus() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, __Status_enumToString(value.getStatus()));
        }
        if (value.getAssigneeImageUrl() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAssigneeImageUrl());
        }
        if (value.getAssigneeFullName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getAssigneeFullName());
        }
        if (value.getAssigneeId() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getAssigneeId());
        }
        if (value.getAssetId() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getAssetId());
        }
        if (value.getName() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getName());
        }
        if (value.getTaskTypeID() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTaskTypeID());
        }
        // Timestamps again pass through Converters.fromDate before binding.
        final Long _tmp_5 = __converters.fromDate(value.getTimeStarted());
        if (_tmp_5 == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindLong(22, _tmp_5);
        }
        final Long _tmp_6 = __converters.fromDate(value.getTimeFinished());
        if (_tmp_6 == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindLong(23, _tmp_6);
        }
        if (value.getDescription() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getDescription());
        }
        if (value.getDescriptionImageUrl() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getDescriptionImageUrl());
        }
        // List columns are re-serialized in full on every update. There is no partial change to
        // the stored evidence or department lists.
        final String _tmp_7 = __evidenceListConverters.mapListToString(value.getEvidence());
        if (_tmp_7 == null) {
          stmt.bindNull(26);
        } else {
          stmt.bindString(26, _tmp_7);
        }
        final String _tmp_8 = __stringListConverters.mapListToString(value.getDepartmentIds());
        if (_tmp_8 == null) {
          stmt.bindNull(27);
        } else {
          stmt.bindString(27, _tmp_8);
        }
        final Integer _tmp_9;
        if (value.getEvidenceShortcutEnabled() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = value.getEvidenceShortcutEnabled() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindLong(28, _tmp_9);
        }
        if (value.getSurfaceId() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getSurfaceId());
        }
        if (value.getSurfaceU() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindDouble(30, value.getSurfaceU());
        }
        if (value.getSurfaceV() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindDouble(31, value.getSurfaceV());
        }
        final Integer _tmp_10;
        if (value.getSurfaceViewPreferred() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = value.getSurfaceViewPreferred() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindLong(32, _tmp_10);
        }
        final Integer _tmp_11;
        if (value.getHidden() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = value.getHidden() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, _tmp_11);
        }
        if (value.getCategoryIcon() == null) {
          stmt.bindNull(34);
        } else {
          stmt.bindString(34, value.getCategoryIcon());
        }
        if (value.getTaskCategory() == null) {
          stmt.bindNull(35);
        } else {
          stmt.bindString(35, value.getTaskCategory());
        }
        if (value.getSeverity() == null) {
          stmt.bindNull(36);
        } else {
          stmt.bindString(36, value.getSeverity());
        }
        // severityRating uses the same name mapping. An unmapped constant throws while binding,
        // before the UPDATE runs.
        if (value.getSeverityRating() == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, __SeverityRating_enumToString(value.getSeverityRating()));
        }
        final Integer _tmp_12;
        if (value.getArchived() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = value.getArchived() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          stmt.bindNull(38);
        } else {
          stmt.bindLong(38, _tmp_12);
        }
        // Index 39 binds id again, this time for the WHERE clause. Because the key comes from the
        // same object that supplies the new values, the SET of id and scheduleKey never changes
        // them. For example, an object with id A and scheduleKey K updates only the row already
        // stored under A and K; if no such row exists, nothing happens.
        if (value.getId() == null) {
          stmt.bindNull(39);
        } else {
          stmt.bindString(39, value.getId());
        }
        // Index 40 binds scheduleKey for the second WHERE condition.
        if (value.getScheduleKey() == null) {
          stmt.bindNull(40);
        } else {
          stmt.bindString(40, value.getScheduleKey());
        }
      }
    };
    // Shared statement for clearTasks. DELETE FROM with no WHERE clause removes every TaskItem
    // row.
    this.__preparedStmtOfClearTasks = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM TaskItem";
        return _query;
      }
    };
  }

  // Inserts or replaces one task in its own transaction. setTransactionSuccessful is reached only
  // if insert returns normally. endTransaction in the finally block then commits, or rolls back if
  // insert threw.
  @Override
  public void insertTaskItem(final TaskItem taskItem) {
    // Room's guard that throws if this blocking call is made from inside a transaction started
    // through Room's suspending coroutine API.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter acquires its compiled statement, binds the task and executes it. An exception
      // here skips the success flag below, so the transaction rolls back.
      __insertionAdapterOfTaskItem.insert(taskItem);
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both success and failure, so the transaction opened above is always closed before
      // the method returns or throws.
      __db.endTransaction();
    }
  }

  // Inserts or replaces a list of tasks in one transaction: either all rows are written or, if any
  // insert throws, none are. Items are written in list order. If two items conflict on a unique
  // key, the later one is what remains stored, because INSERT OR REPLACE removes the earlier row.
  @Override
  public void insertTaskItems(final List<TaskItem> taskItems) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The list overload rebinds and executes the adapter's statement once for each item, all
      // inside the single transaction opened above.
      __insertionAdapterOfTaskItem.insert(taskItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row matching the task's id and scheduleKey inside its own transaction. A task with
  // no matching row is not an error; the delete simply affects nothing.
  @Override
  public void deleteTaskItem(final TaskItem taskItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the two key fields and runs the DELETE. It returns the number of rows
      // affected, which this method does not use.
      __deletionAdapterOfTaskItem.handle(taskItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates the row matching the task's id and scheduleKey inside its own transaction. If no row
  // matches, nothing changes and no exception is raised. A constraint failure from UPDATE OR ABORT
  // propagates, and the transaction rolls back.
  @Override
  public void updateTaskItem(final TaskItem taskItem) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfTaskItem.handle(taskItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Empties the TaskItem table in one transaction. An already empty table is not an error.
  @Override
  public void clearTasks() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction begins and released only after it
    // ends. The compiled statement is held for the whole operation and then returned for reuse.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTasks.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed; that count is not used here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction inside finally, so the statement is returned to the
      // shared holder even if the delete threw.
      __preparedStmtOfClearTasks.release(_stmt);
    }
  }

  // Returns every TaskItem row as a new list. Rows come in whatever order SQLite yields them,
  // since the query has no ORDER BY. An empty table yields an empty list, never null.
  @Override
  public List<TaskItem> getAllTasks() {
    final String _sql = "SELECT * FROM TaskItem";
    // Takes a pooled query object with zero bind arguments. It must be released after use, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Checked before the query runs, so a call from inside a suspending transaction fails before
    // any cursor is opened.
    __db.assertNotSuspendingTransaction();
    // DBUtil.query runs the statement without copying the cursor and with no cancellation signal;
    // rows are read directly from this cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, so the mapping does not
      // depend on the physical column order of the table. A missing column makes
      // getColumnIndexOrThrow throw IllegalArgumentException, and the finally block still closes
      // the cursor.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      // The list capacity is set to the cursor's row count, so it does not need to grow while
      // filling.
      final List<TaskItem> _result = new ArrayList<TaskItem>(_cursor.getCount());
      // moveToNext starts before the first row and returns false after the last. Every row is
      // visited exactly once, and an empty result skips the loop entirely.
      while(_cursor.moveToNext()) {
        final TaskItem _item;
        final String _tmpId;
        // The explicit isNull check turns a stored SQL NULL into a Java null before any value is
        // fetched. The same pattern repeats for every nullable text column below.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        // Converters.toScheduleItem receives the raw text, or null when the column is NULL; the
        // returned ScheduleItem is whatever that converter builds from it.
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          // expectedDuration is read with getInt. Values written by this class always fit, because
          // they came from an Integer. A NULL column stays null instead of becoming 0.
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          // Any nonzero integer reads as true, only 0 reads as false, and NULL stays null. For
          // example, a stored 1 gives true, 0 gives false, and a stored 2 would also give true.
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // status is read with getString without an isNull check. A NULL column gives null from the
        // cursor, which __Status_stringToEnum maps to null. A stored string that is not one of the
        // six names throws IllegalArgumentException, which ends the whole read, not just this row.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        // Timestamps are read as a nullable Long and handed to Converters.toDate, the counterpart
        // of the fromDate call used when writing.
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        // The evidence text goes back through EvidenceListConverters.mapStringToList, the
        // counterpart of the mapListToString used when writing.
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        // Department ids are parsed by StringListConverters.mapStringToList from the single stored
        // text value.
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          // Surface coordinates come back as Doubles via getDouble, with NULL preserved as null.
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        // severityRating follows the same rule as status: NULL maps to null, and an unknown name
        // throws.
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        // The TaskItem constructor takes all 38 values positionally, in column order. A column
        // added to the entity must be decoded above and passed here at the matching position.
        _item = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
        _result.add(_item);
      }
      // The list is returned only after every row has been mapped. If any row fails to decode, the
      // exception propagates and no partial list is returned.
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both happen in finally, so an exception
      // from any converter or enum helper above still frees them.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose id equals taskId, or null if there is none. If several rows share
  // an id, such as two with different scheduleKey values, LIMIT 1 returns only one of them, and
  // with no ORDER BY the query does not decide which.
  @Override
  public TaskItem getTaskById(final String taskId) {
    final String _sql = "SELECT * FROM TaskItem WHERE id = ? LIMIT 1";
    // Pooled query with one bind slot, filled with taskId below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null taskId binds NULL. Since id = NULL is never true in SQL, that call finds no row and
    // returns null.
    if (taskId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, taskId);
    }
    __db.assertNotSuspendingTransaction();
    // The single-row query still goes through DBUtil.query and is freed in the same finally
    // pattern as the list queries.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final TaskItem _result;
      // moveToFirst is false for an empty result, which leads to the null return below. Otherwise
      // only the first row is mapped.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        // The schedule is decoded the same way as in getAllTasks, so a task fetched by id and one
        // fetched in the full list carry equal ScheduleItem data.
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // Status decoding can throw for an unrecognized name even on this single-row path; the
        // finally block still closes the cursor.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        _result = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
      } else {
        // No matching row gives a null result, so callers must handle a null TaskItem.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and pooled statement are freed whether a row was found, not found, or decoding
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose assetId column equals the argument, as a possibly empty list in no
  // defined order.
  @Override
  public List<TaskItem> getTasksByAssignId(final String assetId) {
    final String _sql = "SELECT * FROM TaskItem WHERE assetId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, which equality never matches. The result is then an empty list,
    // not the rows whose assetId is NULL.
    if (assetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, assetId);
    }
    // Same coroutine-transaction guard as the other reads, checked after binding but before the
    // query executes.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      // Capacity is the row count, so the list never grows while filling.
      final List<TaskItem> _result = new ArrayList<TaskItem>(_cursor.getCount());
      // Each matching row becomes one TaskItem. Column decoding is identical to getAllTasks; only
      // the WHERE clause differs.
      while(_cursor.moveToNext()) {
        final TaskItem _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // An unrecognized status name in any matching row aborts the whole call with
        // IllegalArgumentException.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        // Evidence is parsed separately for each row. Rows sharing an asset therefore get
        // independent lists, each built by the converter from that row's text.
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        _item = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
        // The item is added only after its constructor call completes, so the list never holds a
        // half-built task.
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup runs even if a later row throws after earlier rows were already added to the list.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all rows whose isTemplate column equals the given flag, encoded the same way it is
  // stored. True matches rows holding 1, and false matches rows holding 0. A row written with
  // isTemplate null holds NULL and matches neither.
  @Override
  public List<TaskItem> getTasksByIsTemplate(final Boolean isTemplate) {
    final String _sql = "SELECT * FROM TaskItem WHERE isTemplate = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The argument goes through the same three-way Boolean encoding as the write path before
    // binding.
    final Integer _tmp;
    if (isTemplate == null) {
      _tmp = null;
    } else {
      _tmp = isTemplate ? 1 : 0;
    }
    // A null flag binds NULL. isTemplate = NULL is never true, so the result is then empty, not
    // the rows with no flag set.
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      // bindLong receives 1 or 0; for example, Boolean.TRUE binds 1L.
      _statement.bindLong(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      // The result list starts at the row count. A filter that matches nothing gives an empty
      // list.
      final List<TaskItem> _result = new ArrayList<TaskItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TaskItem _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        // The temporaries in this method are numbered one higher than in the other reads, because
        // _tmp already holds the bound argument. The schedule text is in _tmp_1, and archived ends
        // at _tmp_13.
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSchedule);
        }
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp_1);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_2 == null) {
          _tmpIsTemplate = null;
        } else {
          // A row selected with true holds 1, so this yields true. The decode still treats any
          // nonzero value as true.
          _tmpIsTemplate = _tmp_2 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_3 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_3 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_4 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_4 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_5 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_5 != 0;
        }
        final TaskItem.Status _tmpStatus;
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_6);
        final Date _tmpTimeFinished;
        final Long _tmp_7;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_7);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfEvidence);
        }
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_8);
        final List<String> _tmpDepartmentIds;
        final String _tmp_9;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_9);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_10 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_10 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_11 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_11 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_12 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_12 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_13 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_13 != 0;
        }
        // The constructor receives the decoded isTemplate value, so every returned item's flag
        // equals the argument whenever rows were written by this class.
        _item = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns one row whose scanCode equals the argument, or null if none does. If several rows
  // share a scanCode, LIMIT 1 keeps whichever row SQLite yields first.
  @Override
  public TaskItem getTaskByScanCode(final String scanCode) {
    // The match is exact equality on scanCode, so a partial or differently cased code finds
    // nothing here; matchTask is the method that uses LIKE.
    final String _sql = "SELECT * FROM TaskItem WHERE scanCode = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null scanCode binds NULL and therefore matches nothing, not even rows that have no scan
    // code.
    if (scanCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, scanCode);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final TaskItem _result;
      // Only the first row is read; moveToFirst returning false leads to the null result.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // Status decoding here follows the same null and unknown-name rules as in every other
        // read.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        _result = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
      } else {
        // No row carries this scan code, so the caller receives null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the first row whose id starts with needle or whose name contains needle, or null if
  // neither matches. SQLite's LIKE is case-insensitive for ASCII letters by default. For example,
  // the needle ab matches an id AB12 as well as a name Grab bag.
  @Override
  public TaskItem matchTask(final String needle) {
    // The first placeholder is joined to a trailing % for a prefix test on id. The second is
    // wrapped in % on both sides for a substring test on name. Percent and underscore characters
    // in needle are not escaped and act as wildcards, so a needle of _ matches any non-empty id.
    final String _sql = "SELECT * FROM TaskItem WHERE id LIKE ? || '%' OR name LIKE '%' || ? || '%' LIMIT 1";
    // Two bind slots, both filled with the same needle.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null needle binds NULL. Concatenating NULL yields NULL, and LIKE NULL is never true, so
    // the method returns null.
    if (needle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, needle);
    }
    // _argIndex moves to 2 for the name pattern. The needle is bound twice because the SQL uses it
    // in two places.
    _argIndex = 2;
    if (needle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, needle);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      final TaskItem _result;
      // Only one row is decoded. When both an id-prefix row and a name-substring row exist, either
      // may be the one returned, since nothing orders them.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // Status decoding throws for an unknown name even though only one row is read.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        _result = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
      } else {
        // Neither the id prefix nor the name substring matched, so the result is null.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the two-argument pooled query are freed here on every exit path.
      _cursor.close();
      _statement.release();
    }
  }

  // Applies the same prefix-on-id or substring-on-name test as matchTask but returns every
  // matching row. A row is listed once even when both its id and its name match, because OR is
  // evaluated per row.
  @Override
  public List<TaskItem> matchTasks(final String needle) {
    // Without LIMIT, the result can be as large as the table. For example, the needle t returns
    // every row whose name contains t in either case.
    final String _sql = "SELECT * FROM TaskItem WHERE id LIKE ? || '%' OR name LIKE '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null needle makes both patterns NULL, so the result is an empty list.
    if (needle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, needle);
    }
    // The second slot receives the same needle for the name test.
    _argIndex = 2;
    if (needle == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, needle);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOldId = CursorUtil.getColumnIndexOrThrow(_cursor, "oldId");
      final int _cursorIndexOfTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "templateId");
      final int _cursorIndexOfWrapsId = CursorUtil.getColumnIndexOrThrow(_cursor, "wrapsId");
      final int _cursorIndexOfSiteId = CursorUtil.getColumnIndexOrThrow(_cursor, "siteId");
      final int _cursorIndexOfBusinessClientId = CursorUtil.getColumnIndexOrThrow(_cursor, "businessClientId");
      final int _cursorIndexOfScheduleKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleKey");
      final int _cursorIndexOfSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule");
      final int _cursorIndexOfExpectedDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedDuration");
      final int _cursorIndexOfIsTemplate = CursorUtil.getColumnIndexOrThrow(_cursor, "isTemplate");
      final int _cursorIndexOfScanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "scanCode");
      final int _cursorIndexOfScanAutoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "scanAutoStart");
      final int _cursorIndexOfScanStartOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "scanStartOnly");
      final int _cursorIndexOfSubtasksSequentialOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "subtasksSequentialOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfAssigneeImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeImageUrl");
      final int _cursorIndexOfAssigneeFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeFullName");
      final int _cursorIndexOfAssigneeId = CursorUtil.getColumnIndexOrThrow(_cursor, "assigneeId");
      final int _cursorIndexOfAssetId = CursorUtil.getColumnIndexOrThrow(_cursor, "assetId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfTaskTypeID = CursorUtil.getColumnIndexOrThrow(_cursor, "taskTypeID");
      final int _cursorIndexOfTimeStarted = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStarted");
      final int _cursorIndexOfTimeFinished = CursorUtil.getColumnIndexOrThrow(_cursor, "timeFinished");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfDescriptionImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionImageUrl");
      final int _cursorIndexOfEvidence = CursorUtil.getColumnIndexOrThrow(_cursor, "evidence");
      final int _cursorIndexOfDepartmentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "departmentIds");
      final int _cursorIndexOfEvidenceShortcutEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "evidenceShortcutEnabled");
      final int _cursorIndexOfSurfaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceId");
      final int _cursorIndexOfSurfaceU = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceU");
      final int _cursorIndexOfSurfaceV = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceV");
      final int _cursorIndexOfSurfaceViewPreferred = CursorUtil.getColumnIndexOrThrow(_cursor, "surfaceViewPreferred");
      final int _cursorIndexOfHidden = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden");
      final int _cursorIndexOfCategoryIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "categoryIcon");
      final int _cursorIndexOfTaskCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "taskCategory");
      final int _cursorIndexOfSeverity = CursorUtil.getColumnIndexOrThrow(_cursor, "severity");
      final int _cursorIndexOfSeverityRating = CursorUtil.getColumnIndexOrThrow(_cursor, "severityRating");
      final int _cursorIndexOfArchived = CursorUtil.getColumnIndexOrThrow(_cursor, "archived");
      // The list is sized to the number of matches found.
      final List<TaskItem> _result = new ArrayList<TaskItem>(_cursor.getCount());
      // Each matching row is decoded with the same column rules as getAllTasks.
      while(_cursor.moveToNext()) {
        final TaskItem _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final String _tmpOldId;
        if (_cursor.isNull(_cursorIndexOfOldId)) {
          _tmpOldId = null;
        } else {
          _tmpOldId = _cursor.getString(_cursorIndexOfOldId);
        }
        final String _tmpTemplateId;
        if (_cursor.isNull(_cursorIndexOfTemplateId)) {
          _tmpTemplateId = null;
        } else {
          _tmpTemplateId = _cursor.getString(_cursorIndexOfTemplateId);
        }
        final String _tmpWrapsId;
        if (_cursor.isNull(_cursorIndexOfWrapsId)) {
          _tmpWrapsId = null;
        } else {
          _tmpWrapsId = _cursor.getString(_cursorIndexOfWrapsId);
        }
        final String _tmpSiteId;
        if (_cursor.isNull(_cursorIndexOfSiteId)) {
          _tmpSiteId = null;
        } else {
          _tmpSiteId = _cursor.getString(_cursorIndexOfSiteId);
        }
        final String _tmpBusinessClientId;
        if (_cursor.isNull(_cursorIndexOfBusinessClientId)) {
          _tmpBusinessClientId = null;
        } else {
          _tmpBusinessClientId = _cursor.getString(_cursorIndexOfBusinessClientId);
        }
        final String _tmpScheduleKey;
        if (_cursor.isNull(_cursorIndexOfScheduleKey)) {
          _tmpScheduleKey = null;
        } else {
          _tmpScheduleKey = _cursor.getString(_cursorIndexOfScheduleKey);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfSchedule)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfSchedule);
        }
        final ScheduleItem _tmpSchedule = __converters.toScheduleItem(_tmp);
        final Integer _tmpExpectedDuration;
        if (_cursor.isNull(_cursorIndexOfExpectedDuration)) {
          _tmpExpectedDuration = null;
        } else {
          _tmpExpectedDuration = _cursor.getInt(_cursorIndexOfExpectedDuration);
        }
        final Boolean _tmpIsTemplate;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsTemplate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsTemplate);
        }
        if (_tmp_1 == null) {
          _tmpIsTemplate = null;
        } else {
          _tmpIsTemplate = _tmp_1 != 0;
        }
        final String _tmpScanCode;
        if (_cursor.isNull(_cursorIndexOfScanCode)) {
          _tmpScanCode = null;
        } else {
          _tmpScanCode = _cursor.getString(_cursorIndexOfScanCode);
        }
        final Boolean _tmpScanAutoStart;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfScanAutoStart)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfScanAutoStart);
        }
        if (_tmp_2 == null) {
          _tmpScanAutoStart = null;
        } else {
          _tmpScanAutoStart = _tmp_2 != 0;
        }
        final Boolean _tmpScanStartOnly;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfScanStartOnly)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfScanStartOnly);
        }
        if (_tmp_3 == null) {
          _tmpScanStartOnly = null;
        } else {
          _tmpScanStartOnly = _tmp_3 != 0;
        }
        final Boolean _tmpSubtasksSequentialOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSubtasksSequentialOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSubtasksSequentialOrder);
        }
        if (_tmp_4 == null) {
          _tmpSubtasksSequentialOrder = null;
        } else {
          _tmpSubtasksSequentialOrder = _tmp_4 != 0;
        }
        final TaskItem.Status _tmpStatus;
        // An unrecognized status in any match aborts the whole search with
        // IllegalArgumentException.
        _tmpStatus = __Status_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
        final String _tmpAssigneeImageUrl;
        if (_cursor.isNull(_cursorIndexOfAssigneeImageUrl)) {
          _tmpAssigneeImageUrl = null;
        } else {
          _tmpAssigneeImageUrl = _cursor.getString(_cursorIndexOfAssigneeImageUrl);
        }
        final String _tmpAssigneeFullName;
        if (_cursor.isNull(_cursorIndexOfAssigneeFullName)) {
          _tmpAssigneeFullName = null;
        } else {
          _tmpAssigneeFullName = _cursor.getString(_cursorIndexOfAssigneeFullName);
        }
        final String _tmpAssigneeId;
        if (_cursor.isNull(_cursorIndexOfAssigneeId)) {
          _tmpAssigneeId = null;
        } else {
          _tmpAssigneeId = _cursor.getString(_cursorIndexOfAssigneeId);
        }
        final String _tmpAssetId;
        if (_cursor.isNull(_cursorIndexOfAssetId)) {
          _tmpAssetId = null;
        } else {
          _tmpAssetId = _cursor.getString(_cursorIndexOfAssetId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpTaskTypeID;
        if (_cursor.isNull(_cursorIndexOfTaskTypeID)) {
          _tmpTaskTypeID = null;
        } else {
          _tmpTaskTypeID = _cursor.getString(_cursorIndexOfTaskTypeID);
        }
        final Date _tmpTimeStarted;
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfTimeStarted)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfTimeStarted);
        }
        _tmpTimeStarted = __converters.toDate(_tmp_5);
        final Date _tmpTimeFinished;
        final Long _tmp_6;
        if (_cursor.isNull(_cursorIndexOfTimeFinished)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getLong(_cursorIndexOfTimeFinished);
        }
        _tmpTimeFinished = __converters.toDate(_tmp_6);
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final String _tmpDescriptionImageUrl;
        if (_cursor.isNull(_cursorIndexOfDescriptionImageUrl)) {
          _tmpDescriptionImageUrl = null;
        } else {
          _tmpDescriptionImageUrl = _cursor.getString(_cursorIndexOfDescriptionImageUrl);
        }
        final List<TaskItem.Evidence> _tmpEvidence;
        final String _tmp_7;
        if (_cursor.isNull(_cursorIndexOfEvidence)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getString(_cursorIndexOfEvidence);
        }
        _tmpEvidence = __evidenceListConverters.mapStringToList(_tmp_7);
        final List<String> _tmpDepartmentIds;
        final String _tmp_8;
        if (_cursor.isNull(_cursorIndexOfDepartmentIds)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getString(_cursorIndexOfDepartmentIds);
        }
        _tmpDepartmentIds = __stringListConverters.mapStringToList(_tmp_8);
        final Boolean _tmpEvidenceShortcutEnabled;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfEvidenceShortcutEnabled)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfEvidenceShortcutEnabled);
        }
        if (_tmp_9 == null) {
          _tmpEvidenceShortcutEnabled = null;
        } else {
          _tmpEvidenceShortcutEnabled = _tmp_9 != 0;
        }
        final String _tmpSurfaceId;
        if (_cursor.isNull(_cursorIndexOfSurfaceId)) {
          _tmpSurfaceId = null;
        } else {
          _tmpSurfaceId = _cursor.getString(_cursorIndexOfSurfaceId);
        }
        final Double _tmpSurfaceU;
        if (_cursor.isNull(_cursorIndexOfSurfaceU)) {
          _tmpSurfaceU = null;
        } else {
          _tmpSurfaceU = _cursor.getDouble(_cursorIndexOfSurfaceU);
        }
        final Double _tmpSurfaceV;
        if (_cursor.isNull(_cursorIndexOfSurfaceV)) {
          _tmpSurfaceV = null;
        } else {
          _tmpSurfaceV = _cursor.getDouble(_cursorIndexOfSurfaceV);
        }
        final Boolean _tmpSurfaceViewPreferred;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfSurfaceViewPreferred)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfSurfaceViewPreferred);
        }
        if (_tmp_10 == null) {
          _tmpSurfaceViewPreferred = null;
        } else {
          _tmpSurfaceViewPreferred = _tmp_10 != 0;
        }
        final Boolean _tmpHidden;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfHidden)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfHidden);
        }
        if (_tmp_11 == null) {
          _tmpHidden = null;
        } else {
          _tmpHidden = _tmp_11 != 0;
        }
        final String _tmpCategoryIcon;
        if (_cursor.isNull(_cursorIndexOfCategoryIcon)) {
          _tmpCategoryIcon = null;
        } else {
          _tmpCategoryIcon = _cursor.getString(_cursorIndexOfCategoryIcon);
        }
        final String _tmpTaskCategory;
        if (_cursor.isNull(_cursorIndexOfTaskCategory)) {
          _tmpTaskCategory = null;
        } else {
          _tmpTaskCategory = _cursor.getString(_cursorIndexOfTaskCategory);
        }
        final String _tmpSeverity;
        if (_cursor.isNull(_cursorIndexOfSeverity)) {
          _tmpSeverity = null;
        } else {
          _tmpSeverity = _cursor.getString(_cursorIndexOfSeverity);
        }
        final Event.General.SeverityRating _tmpSeverityRating;
        _tmpSeverityRating = __SeverityRating_stringToEnum(_cursor.getString(_cursorIndexOfSeverityRating));
        final Boolean _tmpArchived;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfArchived)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfArchived);
        }
        if (_tmp_12 == null) {
          _tmpArchived = null;
        } else {
          _tmpArchived = _tmp_12 != 0;
        }
        // The item is built only after all 38 columns decoded without error.
        _item = new TaskItem(_tmpId,_tmpOldId,_tmpTemplateId,_tmpWrapsId,_tmpSiteId,_tmpBusinessClientId,_tmpScheduleKey,_tmpSchedule,_tmpExpectedDuration,_tmpIsTemplate,_tmpScanCode,_tmpScanAutoStart,_tmpScanStartOnly,_tmpSubtasksSequentialOrder,_tmpStatus,_tmpAssigneeImageUrl,_tmpAssigneeFullName,_tmpAssigneeId,_tmpAssetId,_tmpName,_tmpTaskTypeID,_tmpTimeStarted,_tmpTimeFinished,_tmpDescription,_tmpDescriptionImageUrl,_tmpEvidence,_tmpDepartmentIds,_tmpEvidenceShortcutEnabled,_tmpSurfaceId,_tmpSurfaceU,_tmpSurfaceV,_tmpSurfaceViewPreferred,_tmpHidden,_tmpCategoryIcon,_tmpTaskCategory,_tmpSeverity,_tmpSeverityRating,_tmpArchived);
        _result.add(_item);
      }
      // The returned list may be empty but is never null.
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, in the same order as every other
      // read.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list. This class creates its converter instances itself in field
  // initializers, so it declares no converters that Room must supply.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Maps each of the six Status constants to its exact name, and null to null. The result is what
  // the status column stores, so __Status_stringToEnum must accept every string produced here for
  // rows to read back.
  private String __Status_enumToString(final TaskItem.Status _value) {
    if(_value == null) {
      return null;
    }
    // Switching on a null enum throws NullPointerException, so the null check must stay before the
    // switch.
    switch (_value) {
      case NEW:
        return "NEW";
      case IN_PROGRESS:
        return "IN_PROGRESS";
      case RESOLVED_COMPLETE:
        return "RESOLVED_COMPLETE";
      case RESOLVED_INCOMPLETE:
        return "RESOLVED_INCOMPLETE";
      case RESOLVED_ABORTED:
        return "RESOLVED_ABORTED";
      case WAITING:
        return "WAITING";
      default:
        // Reached only by a constant not listed above, such as one added to TaskItem.Status
        // without a matching case. It throws, so no unreadable value is ever stored.
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Maps the six SeverityRating constants to their names, and null to null, for the severityRating
  // column. Each string here must have a matching case in __SeverityRating_stringToEnum.
  private String __SeverityRating_enumToString(final Event.General.SeverityRating _value) {
    if(_value == null) {
      return null;
    }
    switch (_value) {
      case NOT_RATED:
        return "NOT_RATED";
      case VERY_LOW:
        return "VERY_LOW";
      case LOW:
        return "LOW";
      case MEDIUM:
        return "MEDIUM";
      case HIGH:
        return "HIGH";
      case VERY_HIGH:
        return "VERY_HIGH";
      default:
        // A SeverityRating constant without a case ends up here. The insert or update that
        // triggered it fails during binding.
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Counterpart of __Status_enumToString. Matching is exact and case-sensitive, so in_progress, or
  // IN_PROGRESS with a trailing space, throws IllegalArgumentException.
  private TaskItem.Status __Status_stringToEnum(final String _value) {
    if(_value == null) {
      return null;
    }
    // The null check above is required because a switch on a null String throws
    // NullPointerException.
    switch (_value) {
      case "NEW":
        return TaskItem.Status.NEW;
      case "IN_PROGRESS":
        return TaskItem.Status.IN_PROGRESS;
      case "RESOLVED_COMPLETE":
        return TaskItem.Status.RESOLVED_COMPLETE;
      case "RESOLVED_INCOMPLETE":
        return TaskItem.Status.RESOLVED_INCOMPLETE;
      case "RESOLVED_ABORTED":
        return TaskItem.Status.RESOLVED_ABORTED;
      case "WAITING":
        return TaskItem.Status.WAITING;
      default:
        // An unknown stored value stops the read instead of yielding a task with a guessed status.
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Counterpart of __SeverityRating_enumToString. It returns null for a NULL column and the
  // matching constant for each of the six exact names.
  private Event.General.SeverityRating __SeverityRating_stringToEnum(final String _value) {
    if(_value == null) {
      return null;
    }
    switch (_value) {
      case "NOT_RATED":
        return Event.General.SeverityRating.NOT_RATED;
      case "VERY_LOW":
        return Event.General.SeverityRating.VERY_LOW;
      case "LOW":
        return Event.General.SeverityRating.LOW;
      case "MEDIUM":
        return Event.General.SeverityRating.MEDIUM;
      case "HIGH":
        return Event.General.SeverityRating.HIGH;
      case "VERY_HIGH":
        return Event.General.SeverityRating.VERY_HIGH;
      default:
        // Any other text, including a differently cased name such as high, throws and aborts the
        // query that read it.
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
