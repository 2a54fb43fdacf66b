/*
 * Creates the two cache tables and their index with IF NOT EXISTS. On any upgrade it drops both
 * tables and calls populate again, so every upgrade ends with empty tables in the current schema.
 */
package com.core.storage.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * The cache tables: devices (rest_shell_device) and their tags (device_tags). The cache is
 * refilled from the backend, so an upgrade drops the tables and creates them anew.
 */
public class DatabaseSchemaPopulatorImpl implements DatabaseSchemaPopulator {

    public DatabaseSchemaPopulatorImpl(Context context) {
    }

    @Override
    public void populate(SQLiteDatabase database) throws SQLException {
        // IF NOT EXISTS lets populate run on a database that already holds the tables without
        // throwing and without touching their rows.
        database.execSQL("CREATE TABLE IF NOT EXISTS `device_tags` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tag_name` TEXT, `tag_uid` TEXT, `tag_type` TEXT, `tag_field` TEXT)");
        // Flags such as online and tools_permitted are stored as INTEGER, sizes and speeds as
        // REAL, and times as TEXT.
        database.execSQL("CREATE TABLE IF NOT EXISTS `rest_shell_device` (`online_state` INTEGER, `device_limited` INTEGER, `_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `agent_version` TEXT, `description` TEXT, `created_time` TEXT, `disk_capacity` REAL, `disk_used` REAL, `machine_type` TEXT, `machine_type_display` TEXT, `name` TEXT, `online` INTEGER, `operating_system` TEXT, `ports_url` TEXT, `processor_speed` REAL, `ram_capacity` REAL, `reboot_url` TEXT, `uname` TEXT, `url` TEXT, `tags_string` TEXT, `serial` TEXT, `wormhole_slug` TEXT, `machine_type_short_display` TEXT, `diagnostics_permitted` INTEGER, `tools_permitted` INTEGER, `wormhole_enabled` INTEGER, `upgrade_agent` TEXT, `machine_revision` TEXT, `machine_model` TEXT, `machine_processor` TEXT, `machine_manufacturer` TEXT, `machine_ram` TEXT)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_id` ON `rest_shell_device` (`_id`)");
    }

    @Override
    public void update(SQLiteDatabase database, int databaseVersion) throws SQLException {
        // Whatever the old or new version, all cached rows are lost here and must be fetched again
        // from the backend.
        database.execSQL("DROP TABLE IF EXISTS `device_tags`");
        database.execSQL("DROP TABLE IF EXISTS `rest_shell_device`");
        populate(database);
    }
}
