/*
 * Base for table data-access objects: the constructor takes a shared SQLiteDatabase from
 * DatabaseProvider for the given name, version and schema populator, and each subclass names its
 * table through getTableName. The helpers run parameterised insert-or-replace statements,
 * single-value count queries, a reset of the table's autoincrement counter and a delete of every
 * row.
 */
package com.core.storage.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.core.storage.database.DatabaseProvider;
import com.core.storage.database.DatabaseSchemaPopulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class representing Data Access Object
 */
public abstract class AbstractDataAccess {
    protected SQLiteDatabase db;

    public AbstractDataAccess(Context context, String databaseName, int databaseVersion,
                              DatabaseSchemaPopulator defaultSchemaPopulator) {
        this.db = DatabaseProvider.getInstance(
                context,
                databaseName,
                databaseVersion,
                defaultSchemaPopulator)
                .get();
    }

    abstract protected String getTableName();

    /**
     * Insert or update on SQLite
     * @param tableName table on which you want to perform action
     * @param contentValues all values that you want to replace or insert
     */
    @Deprecated
    protected void insertOrReplace(String tableName, ContentValues contentValues) {
        StringBuilder fields = new StringBuilder();
        StringBuilder values = new StringBuilder();
        List<Object> args = new ArrayList<>();

        // Each column adds its name to the field list and a ? placeholder plus its value to args
        // in the same pass, so fields, placeholders and args stay aligned; {a=1, b=2} gives (a,b)
        // values (?,?) with args [1, 2].
        for (Map.Entry<String, Object> stringObjectEntry : contentValues.valueSet()) {
            if (fields.length() > 0) {
                fields.append(",");
            }
            fields.append(stringObjectEntry.getKey());

            if (values.length() > 0) {
                values.append(",");
            }
            values.append("?");
            args.add(stringObjectEntry.getValue());
        }

        String sql = new StringBuilder("insert or replace into ")
                .append(tableName)
                .append(" (")
                .append(fields)
                .append(") values (")
                .append(values)
                .append(");")
                .toString();

        db.execSQL(sql, args.toArray());
    }

    /**
     * A null list stays null, so rawQuery binds no arguments.
     */
    protected String[] argsToArray(List<String> args) {
        if (args == null) {
            return null;
        }

        return args.toArray(new String[args.size()]);
    }

    public long getCountFromQuery(final String sql, List<String> args) {
        Cursor cursor = db.rawQuery(sql, argsToArray(args));
        // Reads the first column of the first row, so sql should select one count; a result with
        // no rows gives 0.
        long rowsCount = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return rowsCount;
    }

    protected void clearAutoincrementSequence() {
        // Removes this table's row from SQLite's sqlite_sequence, so AUTOINCREMENT keys no longer
        // carry on from rows that were deleted.
        db.execSQL("delete from sqlite_sequence where name=?", new String[]{getTableName()});
    }

    /**
     * Delete all rows of the table, ignoring any error
     */
    public void clear() {
        try {
            // A null where clause deletes every row; any exception is swallowed, so callers get no
            // sign that the delete did not happen.
            db.delete(getTableName(), null, null);
        } catch (Exception e) {

        }

    }

}
