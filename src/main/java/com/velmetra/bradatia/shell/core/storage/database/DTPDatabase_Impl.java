/*
 * Implements a Room database holding two tables, device_tags and rest_shell_device, at schema
 * version 10. createOpenHelper wires a RoomOpenHelper delegate that creates, drops, opens and
 * validates those tables, and the configured factory then builds the SQLite helper around it. DAOs
 * are created lazily, one per database instance. clearAllTables empties both tables and compacts
 * the file. The remaining overrides report no auto-migrations and list each DAO's required type
 * converters.
 */
package com.velmetra.bradatia.shell.core.storage.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.DeviceTagDao;
import dao.DeviceTagDaoImpl;
import dao.RestShellDeviceDao;
import dao.RestShellDeviceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DTPDatabase_Impl extends DTPDatabase {
  /**
   * volatile so that a DAO assigned inside the synchronized block of its getter is seen fully
   * built by threads that read the field without the lock.
   */
  private volatile DeviceTagDao _deviceTagDao;

  private volatile RestShellDeviceDao _restShellDeviceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 10 is the schema version the open helper compares with the file's stored
    // version to choose between creating, migrating or a plain open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets these statements run against a file that already holds the tables
        // without failing.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_tags` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tag_name` TEXT, `tag_uid` TEXT, `tag_type` TEXT, `tag_field` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rest_shell_device` (`online_state` INTEGER, `device_limited` INTEGER, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `agent_version` TEXT, `description` TEXT, `created_time` TEXT, `disk_capacity` REAL, `disk_used` REAL, `machine_type` TEXT, `machine_type_display` TEXT, `name` TEXT, `online` INTEGER, `operating_system` TEXT, `ports_url` TEXT, `processor_speed` REAL, `ram_capacity` REAL, `reboot_url` TEXT, `uname` TEXT, `url` TEXT, `tags_string` TEXT, `serial` TEXT, `wormhole_slug` TEXT, `machine_type_short_display` TEXT, `diagnostics_permitted` INTEGER, `tools_permitted` INTEGER, `wormhole_enabled` INTEGER, `upgrade_agent` TEXT, `machine_revision` TEXT, `machine_model` TEXT, `machine_processor` TEXT, `machine_manufacturer` TEXT, `machine_ram` TEXT)");
        // The index on _id is part of the expected schema; onValidateSchema rejects a
        // rest_shell_device table that lacks index_id.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_id` ON `rest_shell_device` (`_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here is the same string passed as the first hash argument
        // below. Room compares the stored value on open to detect a schema that changed without a
        // version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4445b0e55c716488461850a17e7dfd5d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped. Each registered callback then receives
        // onDestructiveMigration so it can react to the lost data.
        _db.execSQL("DROP TABLE IF EXISTS `device_tags`");
        _db.execSQL("DROP TABLE IF EXISTS `rest_shell_device`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks run only after createAllTables has built the schema, so they can already write
        // to both tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialized before user callbacks run, so
        // any query a callback issues in onOpen already has change tracking.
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
        // Sync triggers Room adds for FTS tables are removed before a migration so they cannot
        // fire against tables the migration rewrites; neither table here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column records name, declared type, NOT NULL, primary key position (0 for none) and
        // default value. Only _id is non-null, and it sits at key position 1.
        final HashMap<String, TableInfo.Column> _columnsDeviceTags = new HashMap<String, TableInfo.Column>(5);
        _columnsDeviceTags.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTags.put("tag_name", new TableInfo.Column("tag_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTags.put("tag_uid", new TableInfo.Column("tag_uid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTags.put("tag_type", new TableInfo.Column("tag_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTags.put("tag_field", new TableInfo.Column("tag_field", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceTags = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceTags = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceTags = new TableInfo("device_tags", _columnsDeviceTags, _foreignKeysDeviceTags, _indicesDeviceTags);
        // TableInfo.read inspects the live table, and equals compares the whole description. A
        // missing or retyped column, or a foreign key or index mismatch, therefore fails
        // validation.
        final TableInfo _existingDeviceTags = TableInfo.read(_db, "device_tags");
        if (!_infoDeviceTags.equals(_existingDeviceTags)) {
          // The message names the table and its entity class and prints both descriptions, which
          // is what Room reports when opening fails on a mismatch.
          return new RoomOpenHelper.ValidationResult(false, "device_tags(com.velmetra.bradatia.shell.core.dto.DeviceTag).\n"
                  + " Expected:\n" + _infoDeviceTags + "\n"
                  + " Found:\n" + _existingDeviceTags);
        }
        final HashMap<String, TableInfo.Column> _columnsRestShellDevice = new HashMap<String, TableInfo.Column>(32);
        _columnsRestShellDevice.put("online_state", new TableInfo.Column("online_state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("device_limited", new TableInfo.Column("device_limited", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("agent_version", new TableInfo.Column("agent_version", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("created_time", new TableInfo.Column("created_time", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("disk_capacity", new TableInfo.Column("disk_capacity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("disk_used", new TableInfo.Column("disk_used", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_type", new TableInfo.Column("machine_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_type_display", new TableInfo.Column("machine_type_display", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("online", new TableInfo.Column("online", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("operating_system", new TableInfo.Column("operating_system", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("ports_url", new TableInfo.Column("ports_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("processor_speed", new TableInfo.Column("processor_speed", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("ram_capacity", new TableInfo.Column("ram_capacity", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("reboot_url", new TableInfo.Column("reboot_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("uname", new TableInfo.Column("uname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("tags_string", new TableInfo.Column("tags_string", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("serial", new TableInfo.Column("serial", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("wormhole_slug", new TableInfo.Column("wormhole_slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_type_short_display", new TableInfo.Column("machine_type_short_display", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("diagnostics_permitted", new TableInfo.Column("diagnostics_permitted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("tools_permitted", new TableInfo.Column("tools_permitted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("wormhole_enabled", new TableInfo.Column("wormhole_enabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("upgrade_agent", new TableInfo.Column("upgrade_agent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_revision", new TableInfo.Column("machine_revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_model", new TableInfo.Column("machine_model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_processor", new TableInfo.Column("machine_processor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_manufacturer", new TableInfo.Column("machine_manufacturer", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRestShellDevice.put("machine_ram", new TableInfo.Column("machine_ram", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRestShellDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRestShellDevice = new HashSet<TableInfo.Index>(1);
        // The expected index is non-unique, on the single column _id in ascending order, matching
        // the CREATE INDEX statement above.
        _indicesRestShellDevice.add(new TableInfo.Index("index_id", false, Arrays.asList("_id"), Arrays.asList("ASC")));
        final TableInfo _infoRestShellDevice = new TableInfo("rest_shell_device", _columnsRestShellDevice, _foreignKeysRestShellDevice, _indicesRestShellDevice);
        final TableInfo _existingRestShellDevice = TableInfo.read(_db, "rest_shell_device");
        if (!_infoRestShellDevice.equals(_existingRestShellDevice)) {
          return new RoomOpenHelper.ValidationResult(false, "rest_shell_device(com.velmetra.bradatia.shell.core.dto.RESTShellDevice).\n"
                  + " Expected:\n" + _infoRestShellDevice + "\n"
                  + " Found:\n" + _existingRestShellDevice);
        }
        // Both tables matched, so opening proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4445b0e55c716488461850a17e7dfd5d", "7878cb50c344ec577deb3b71787496dd");
    // The database file name and the callback built above go into this configuration, and the
    // factory from the caller's configuration then creates the real helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so change notifications are tracked directly on the
    // two named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_tags","rest_shell_device");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread, since the deletes, checkpoint and VACUUM below do blocking
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so observers see either both tables emptied or
      // neither.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `device_tags`");
      _db.execSQL("DELETE FROM `rest_shell_device`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended even if a delete throws. A full WAL checkpoint then writes
      // pending pages into the main database file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so compaction is skipped while a transaction
      // is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceTagDao getDeviceTagDao() {
    // Double-checked creation: the unlocked read covers the common case, and the second null check
    // under the lock keeps two first callers from each building a DaoImpl. The one that enters
    // second finds the field set and returns the same instance.
    if (_deviceTagDao != null) {
      return _deviceTagDao;
    } else {
      synchronized(this) {
        if(_deviceTagDao == null) {
          _deviceTagDao = new DeviceTagDaoImpl(this);
        }
        return _deviceTagDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern as getDeviceTagDao.
   */
  @Override
  public RestShellDeviceDao getRestShellDeviceDao() {
    if (_restShellDeviceDao != null) {
      return _restShellDeviceDao;
    } else {
      synchronized(this) {
        if(_restShellDeviceDao == null) {
          _restShellDeviceDao = new RestShellDeviceDaoImpl(this);
        }
        return _restShellDeviceDao;
      }
    }
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, so an empty list comes back and the spec map is never
    // consulted.
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Returned empty because no auto-migration specs are required.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keyed by DAO interface; each value lists the converter classes that DAO's implementation
    // reports needing, which Room checks against the converters supplied when the database is
    // built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DeviceTagDao.class, DeviceTagDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RestShellDeviceDao.class, RestShellDeviceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
