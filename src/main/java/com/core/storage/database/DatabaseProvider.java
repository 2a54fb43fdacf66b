/*
 * Keeps one process-wide SQLiteOpenHelper, built by the first getInstance call, and hands out its
 * writable database through get.
 */
package com.core.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseProvider {
    private static DatabaseProvider _instance = null;
    SQLiteOpenHelper helper;

    /**
     * The arguments matter only on the first call; afterwards the stored instance is returned even
     * if a different name, version or populator is passed.
     */
    public static DatabaseProvider getInstance( Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator ) {
        if (_instance == null) {
            _instance = new DatabaseProvider( context, databaseName, databaseVersion, databaseSchemaPopulator );

        }
        return _instance;
    }

    private DatabaseProvider( Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator ) {
        helper = new DatabaseOpenHelper( context, databaseName, databaseVersion, databaseSchemaPopulator );
    }

    public SQLiteDatabase get() {
        return helper.getWritableDatabase();
    }

}
