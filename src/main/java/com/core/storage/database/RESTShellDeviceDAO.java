/*
 * Maps RESTShellDevice objects to rows of one table and back: persist flattens a device into
 * ContentValues, storing booleans as 1 or 0 and the tag list as a serialized string, and
 * RESTShellDeviceInflater rebuilds devices from cursors. Readers look rows up by id, by serial or
 * by a name and description search. The two markDeviceOnline overloads change only the online
 * state column, and the batch persist groups many writes into one transaction, optionally calling
 * clear first.
 */
package com.core.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.database.dao.AbstractDataAccess;

import java.util.List;

public class RESTShellDeviceDAO extends AbstractDataAccess implements RESTShellDevice.Columns {

    RESTShellDeviceInflater inflater = new RESTShellDeviceInflater();

    public RESTShellDeviceDAO(Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator) {
        super(context, databaseName, databaseVersion, databaseSchemaPopulator);
    }

    public void persist(RESTShellDevice restShellDevice) {
        ContentValues values = new ContentValues();

        values.put(FIELD_AGENT_VERSION, restShellDevice.getAgentVersion());
        values.put(FIELD_CREATED_TIME, restShellDevice.getCreatedTimeString());
        values.put(FIELD_DESCRIPTION, restShellDevice.getDescription());
        values.put(FIELD_DISK_CAPACITY, restShellDevice.getDiskCapacity());
        values.put(FIELD_DISK_USED, restShellDevice.getDiskUsed());
        values.put(FIELD_MACHINE_TYPE, restShellDevice.getMachineType());
        values.put(FIELD_MACHINE_TYPE_DISPLAY, restShellDevice.getMachineTypeDisplay());
        values.put(FIELD_NAME, restShellDevice.getName());
        // Booleans are stored as 1 or 0; the inflater turns only 1 back into true.
        values.put(FIELD_ONLINE, restShellDevice.getOnline() ? 1 : 0);
        values.put(FIELD_ONLINE_STATE, restShellDevice.getOnlineState());
        values.put(FIELD_OPERATING_SYSTEM, restShellDevice.getOperatingSystem());
        values.put(FIELD_PORTS_URL, restShellDevice.getPortsUrl());
        values.put(FIELD_PROCESSOR_SPEED, restShellDevice.getProcessorSpeed());
        values.put(FIELD_RAM_CAPACITY, restShellDevice.getRamCapacity());
        values.put(FIELD_REBOOT_URL, restShellDevice.getRebootUrl());
        values.put(FIELD_UNAME, restShellDevice.getUname());
        values.put(FIELD_URL, restShellDevice.getUrl());
        values.put(FIELD_SERIAL, restShellDevice.getSerial());
        values.put(FIELD_WORMHOLE_SLUG, restShellDevice.getWormholeSlug());
        values.put(FIELD_MACHINE_TYPE_SHORT_DISPLAY, restShellDevice.getMachineTypeShortDisplay());

        values.put(FIELD_DIAGNOSTICS_PERMITTED, restShellDevice.isDiagnosticsPermitted() ? 1 : 0 );
        values.put(FIELD_TOOLS_PERMITTED, restShellDevice.isToolsPermitted() ? 1 : 0 );
        values.put(FIELD_WORMHOLE_ENABLED, restShellDevice.isWormholeEnabled() ? 1 : 0 );
        values.put(FIELD_UPGRADE_AGENT, restShellDevice.getUpgradeAgent() );

        values.put(FIELD_MACHINE_REVISION, restShellDevice.getMachineRevision() );
        values.put(FIELD_MACHINE_MODEL, restShellDevice.getMachineModel() );
        values.put(FIELD_MACHINE_PROCESSOR, restShellDevice.getMachineProcessor() );
        values.put(FIELD_MACHINE_MANUFACTURER, restShellDevice.getMachineManufacturer() );
        values.put(FIELD_MACHINE_RAM, restShellDevice.getMachineRam() );

        values.put(FIELD_LIMITED, restShellDevice.isDeviceLimited() ? 1 : 0);


        // Tags are written only when present, so null tags leave the stored tag string unchanged
        // on update and unset on insert.
        if(restShellDevice.getTags()!=null){
            values.put(FIELD_TAGS_STRING,AbstractMessage.serialize(restShellDevice.getTags()));
        }

        // As with DeviceTagDAO, a non-null id only updates; when no row has that id, nothing is
        // written.
        if (restShellDevice.getId() != null) {
            String idString = restShellDevice.getId().toString();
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
     * Find all {RESTShellDevices}
     */
    public Cursor getAllCursor() {
        String sql = String.format("select * from %s", TABLE);
        return db.rawQuery(sql, null);
    }


    /**
     * Retrieve RestShellDevices that match the query provided.
     *
     * @param query A query, is used as a like clause.
     */
    public Cursor searchCursor(String query) {
        // The text is searched in both name and description, so a row matches if either contains
        // it, and results are sorted by name ignoring case; for example "lab" matches a name
        // "Lab-2" and also a device named "Node" described as "backup lab box".
        query = "%" + query + "%";
        String sql = String.format("select * from %s where %s like ? or %s like ? ORDER BY %s COLLATE NOCASE ASC",
                TABLE,
                FIELD_NAME, FIELD_DESCRIPTION,
                FIELD_NAME);


        return db.rawQuery(sql, new String[]{query, query});
    }

    public List<RESTShellDevice> search(String query) {
        Cursor cursor = searchCursor(query);
        List<RESTShellDevice> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }

    public List<RESTShellDevice> getAll() {
        Cursor cursor = getAllCursor();
        List<RESTShellDevice> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }


    /**
     * String.valueOf turns a null id into the text "null", so a null id queries for that text
     * instead of failing; the first match or null is returned.
     */
    public RESTShellDevice getById(Long id) {
        String sql = String.format("select * from %s where %s=?", TABLE, FIELD_ID);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        RESTShellDevice obj = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            obj = inflater.inflateEntityAtCurrentPosition(cursor);
        }
        cursor.close();
        return obj;
    }


    /**
     * The same lookup, keyed by serial and synchronized on this DAO like the batch persist; a null
     * serial likewise becomes the text "null".
     */
    public synchronized RESTShellDevice getBySerial(String serial) {
        String sql = String.format("select * from %s where %s=?", TABLE, FIELD_SERIAL);
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(serial)});
        RESTShellDevice obj = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            obj = inflater.inflateEntityAtCurrentPosition(cursor);
        }
        cursor.close();
        return obj;
    }


    /**
     * Updates only the online state column and leaves the boolean online column as it was; a null
     * id returns without writing, and the where clause names the _id column literally.
     */
    public void markDeviceOnline(Long deviceId, int online_state) {

        if (deviceId == null) return;

        ContentValues values = new ContentValues();
        values.put(FIELD_ONLINE_STATE, online_state);
        db.update(TABLE, values, "_id=?", new String[]{String.valueOf(deviceId)});
    }


    /**
     * The same update keyed by serial: a null serial returns without writing, and every row with
     * that serial is changed.
     */
    public void markDeviceOnline(String deviceSerial, int online_state) {

        if (deviceSerial == null) return;

        ContentValues values = new ContentValues();
        values.put(FIELD_ONLINE_STATE, online_state);
        db.update(TABLE, values, "serial=?", new String[]{deviceSerial});
    }


    /**
     * clear is called inside the transaction when removeOldData is set; any exception is only
     * logged, and endTransaction rolls back whatever has not yet been committed.
     */
    public synchronized void persist(List<RESTShellDevice> list, boolean removeOldData) {
        db.beginTransaction();
        try {
            if (removeOldData) {
                clear();
            }
            for (RESTShellDevice m : list) {
                persist(m);
                // When another thread is waiting, this commits the work so far and starts a new
                // transaction, so a failure undoes only the items after the last yield.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.toString());
        } finally {
            db.endTransaction();
        }
    }


}
