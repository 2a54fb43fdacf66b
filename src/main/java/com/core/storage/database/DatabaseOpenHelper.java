/*
 * An SQLiteOpenHelper that delegates all schema work. SQLite calls onCreate for a new file and
 * onUpgrade when the stored version is below databaseVersion; both pass the database to the
 * populator.
 */
package com.core.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the app's database and hands creation and upgrades to the schema populator.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private final DatabaseSchemaPopulator databaseSchemaPopulator;

    public DatabaseOpenHelper(Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator) {
        super(context, databaseName, null, databaseVersion);
        this.databaseSchemaPopulator = databaseSchemaPopulator;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            databaseSchemaPopulator.populate(db);
        } catch (Exception e) {
            // A failure is logged here and is not rethrown to the code opening the database.
            Log.e(getClass().getName(), "error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Only the new version is passed on, so the populator upgrades the same way from any
            // old version.
            databaseSchemaPopulator.update(db, newVersion);
        } catch (Exception e) {
            Log.e(getClass().getName(), "error", e);
        }
    }
}
