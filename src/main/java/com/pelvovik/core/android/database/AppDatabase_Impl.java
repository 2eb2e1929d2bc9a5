package com.pelvovik.core.android.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelvovik.core.android.database.dao.TaskItemDao;
import com.pelvovik.core.android.database.dao.TaskItemDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation Room looks up beside AppDatabase, written in the form Room's compiler gives,
 * for the table that TaskItemDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private static final String IDENTITY_HASH = "6b1f3c0e9d5a4e2f8c7b1a0d3e5f7a9c";

  private volatile TaskItemDao _taskItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TaskItem` (`id` TEXT NOT NULL, `oldId` TEXT, `templateId` TEXT, `wrapsId` TEXT, `siteId` TEXT, `businessClientId` TEXT, `scheduleKey` TEXT NOT NULL, `schedule` TEXT, `expectedDuration` INTEGER, `isTemplate` INTEGER, `scanCode` TEXT, `scanAutoStart` INTEGER, `scanStartOnly` INTEGER, `subtasksSequentialOrder` INTEGER, `status` TEXT, `assigneeImageUrl` TEXT, `assigneeFullName` TEXT, `assigneeId` TEXT, `assetId` TEXT, `name` TEXT, `taskTypeID` TEXT, `timeStarted` INTEGER, `timeFinished` INTEGER, `description` TEXT, `descriptionImageUrl` TEXT, `evidence` TEXT, `departmentIds` TEXT, `evidenceShortcutEnabled` INTEGER, `surfaceId` TEXT, `surfaceU` REAL, `surfaceV` REAL, `surfaceViewPreferred` INTEGER, `hidden` INTEGER, `categoryIcon` TEXT, `taskCategory` TEXT, `severity` TEXT, `severityRating` TEXT, `archived` INTEGER, PRIMARY KEY(`id`, `scheduleKey`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `TaskItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsTaskItem = new HashMap<String, TableInfo.Column>(38);
        _columnsTaskItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("oldId", new TableInfo.Column("oldId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("templateId", new TableInfo.Column("templateId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("wrapsId", new TableInfo.Column("wrapsId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("siteId", new TableInfo.Column("siteId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("businessClientId", new TableInfo.Column("businessClientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("scheduleKey", new TableInfo.Column("scheduleKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("schedule", new TableInfo.Column("schedule", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("expectedDuration", new TableInfo.Column("expectedDuration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("isTemplate", new TableInfo.Column("isTemplate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("scanCode", new TableInfo.Column("scanCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("scanAutoStart", new TableInfo.Column("scanAutoStart", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("scanStartOnly", new TableInfo.Column("scanStartOnly", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("subtasksSequentialOrder", new TableInfo.Column("subtasksSequentialOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("assigneeImageUrl", new TableInfo.Column("assigneeImageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("assigneeFullName", new TableInfo.Column("assigneeFullName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("assigneeId", new TableInfo.Column("assigneeId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("assetId", new TableInfo.Column("assetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("taskTypeID", new TableInfo.Column("taskTypeID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("timeStarted", new TableInfo.Column("timeStarted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("timeFinished", new TableInfo.Column("timeFinished", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("descriptionImageUrl", new TableInfo.Column("descriptionImageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("evidence", new TableInfo.Column("evidence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("departmentIds", new TableInfo.Column("departmentIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("evidenceShortcutEnabled", new TableInfo.Column("evidenceShortcutEnabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("surfaceId", new TableInfo.Column("surfaceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("surfaceU", new TableInfo.Column("surfaceU", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("surfaceV", new TableInfo.Column("surfaceV", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("surfaceViewPreferred", new TableInfo.Column("surfaceViewPreferred", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("hidden", new TableInfo.Column("hidden", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("categoryIcon", new TableInfo.Column("categoryIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("taskCategory", new TableInfo.Column("taskCategory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("severity", new TableInfo.Column("severity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("severityRating", new TableInfo.Column("severityRating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTaskItem.put("archived", new TableInfo.Column("archived", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTaskItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTaskItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTaskItem = new TableInfo("TaskItem", _columnsTaskItem, _foreignKeysTaskItem, _indicesTaskItem);
        final TableInfo _existingTaskItem = TableInfo.read(_db, "TaskItem");
        if (! _infoTaskItem.equals(_existingTaskItem)) {
          return new RoomOpenHelper.ValidationResult(false, "TaskItem(com.pelvovik.core.android.model.entity.TaskItem).\n"
                  + " Expected:\n" + _infoTaskItem + "\n"
                  + " Found:\n" + _existingTaskItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "TaskItem");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `TaskItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TaskItemDao.class, TaskItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public TaskItemDao taskItemDao() {
    if (_taskItemDao != null) {
      return _taskItemDao;
    } else {
      synchronized(this) {
        if(_taskItemDao == null) {
          _taskItemDao = new TaskItemDao_Impl(this);
        }
        return _taskItemDao;
      }
    }
  }
}
