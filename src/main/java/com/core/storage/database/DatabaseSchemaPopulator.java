/*
 * Contract for preparing a SQLiteDatabase: populate takes the database, update also takes a
 * version number.
 */
package com.core.storage.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public interface DatabaseSchemaPopulator {

    public void populate(SQLiteDatabase database) throws SQLException, IOException;

    public void update(SQLiteDatabase database, int databaseVersion) throws SQLException, IOException;
}
