/*
 * Stores and queries DeviceTag rows in one table, using the base class's db handle and a
 * DeviceTagInflater to turn cursor rows into objects. Single writes choose update or insert by id,
 * and the batch persist wraps many of them in one transaction. The list readers open a cursor,
 * inflate every row, then close it.
 */
package com.core.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.core.network.ws.restMessages.DeviceTag;
import com.core.storage.database.dao.AbstractDataAccess;

import java.util.List;

public class DeviceTagDAO extends AbstractDataAccess implements DeviceTag.Columns {

    private DeviceTagInflater inflater = new DeviceTagInflater();

    public DeviceTagDAO(Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator) {
        super(context, databaseName, databaseVersion, databaseSchemaPopulator);
    }

    /**
     * A non-null id only updates the row with that id and never inserts, so an id with no matching
     * row writes nothing; a null id inserts a new row.
     */
    public void persist(DeviceTag deviceTag) {
        ContentValues values = new ContentValues();

        values.put(FIELD_TAG_FIELD, deviceTag.getField());
        values.put(FIELD_TAG_NAME, deviceTag.getName());
        values.put(FIELD_TAG_TYPE, deviceTag.getTagType());
        values.put(FIELD_TAG_UID, deviceTag.getUid());


        if (deviceTag.getId() != null) {
            String idString = deviceTag.getId().toString();
            db.update(TABLE, values, String.format("%s=?", FIELD_ID), new String[]{idString});
        } else {
            db.insert(TABLE, null, values);
        }
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }


    /**
     * Find all {DeviceTags}
     */
    public Cursor getAllCursor() {
        String sql = String.format("select * from %s ", TABLE);
        return db.rawQuery(sql, null);
    }


    public List<DeviceTag> getAll() {
        Cursor cursor = getAllCursor();
        List<DeviceTag> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }


    /**
     * Retrieve DeviceTags whose name matches the query provided.
     */
    public Cursor searchCursor(String query) {
        // Wraps the text in % so LIKE matches it anywhere in the name; a % or _ typed inside the
        // query also acts as a wildcard.
        query = "%" + query + "%";
        String sql = String.format("select * from %s where %s like ? ORDER BY %s COLLATE NOCASE ASC",
                TABLE,
                FIELD_TAG_NAME,
                FIELD_TAG_NAME);


        return db.rawQuery(sql, new String[]{query});
    }

    public List<DeviceTag> search(String query) {
        Cursor cursor = searchCursor(query);
        List<DeviceTag> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }


    /**
     * setTransactionSuccessful is reached only if every persist succeeds; otherwise the exception
     * is only logged, the caller gets no sign of it, and endTransaction rolls back the uncommitted
     * writes.
     */
    public synchronized void persist(List<DeviceTag> list, boolean removeOldData) {
        db.beginTransaction();
        try {
            if (removeOldData) {
                clear();
            }
            for (DeviceTag m : list) {
                persist(m);
                // When another thread is waiting, this ends the transaction with the work so far
                // committed and starts a new one, so a later failure rolls back only the items
                // after the last yield.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        } finally {
            db.endTransaction();
        }
    }



    /**
     * Returns the first matching row, or null when no row has this uid.
     */
    public DeviceTag getByUid(String tagUid) {
        String sql = String.format("select * from %s where %s=?", TABLE, FIELD_TAG_UID);
        Cursor cursor = db.rawQuery(sql, new String[]{tagUid});
        DeviceTag obj = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            obj = inflater.inflateEntityAtCurrentPosition(cursor);
        }
        cursor.close();
        return obj;
    }

}
