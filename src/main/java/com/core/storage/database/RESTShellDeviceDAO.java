package com.core.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.core.storage.database.dao.AbstractDataAccess;

import java.util.List;

/**
 * Reads and writes rows of the rest_shell_device table.
 */
public class RESTShellDeviceDAO extends AbstractDataAccess implements RESTShellDevice.Columns {

    RESTShellDeviceInflater inflater = new RESTShellDeviceInflater();

    public RESTShellDeviceDAO(Context context, String databaseName, int databaseVersion, DatabaseSchemaPopulator databaseSchemaPopulator) {
        super(context, databaseName, databaseVersion, databaseSchemaPopulator);
    }

    public void persist(RESTShellDevice restShellDevice) {
        ContentValues values = new ContentValues();

        values.put("agent_version", restShellDevice.getAgentVersion());
        values.put("created_time", restShellDevice.getCreatedTimeString());
        values.put("description", restShellDevice.getDescription());
        values.put("disk_capacity", restShellDevice.getDiskCapacity());
        values.put("disk_used", restShellDevice.getDiskUsed());
        values.put("machine_type", restShellDevice.getMachineType());
        values.put("machine_type_display", restShellDevice.getMachineTypeDisplay());
        values.put("name", restShellDevice.getName());
        // Booleans are stored as 1 or 0. The inflater treats only 1 as true.
        values.put("online", restShellDevice.getOnline() ? 1 : 0);
        values.put("online_state", restShellDevice.getOnlineState());
        values.put("operating_system", restShellDevice.getOperatingSystem());
        values.put("ports_url", restShellDevice.getPortsUrl());
        values.put("processor_speed", restShellDevice.getProcessorSpeed());
        values.put("ram_capacity", restShellDevice.getRamCapacity());
        values.put("reboot_url", restShellDevice.getRebootUrl());
        values.put("uname", restShellDevice.getUname());
        values.put("url", restShellDevice.getUrl());
        values.put("serial", restShellDevice.getSerial());
        values.put("wormhole_slug", restShellDevice.getWormholeSlug());
        values.put("machine_type_short_display", restShellDevice.getMachineTypeShortDisplay());

        values.put("diagnostics_permitted", restShellDevice.isDiagnosticsPermitted() ? 1 : 0 );
        values.put("tools_permitted", restShellDevice.isToolsPermitted() ? 1 : 0 );
        values.put("wormhole_enabled", restShellDevice.isWormholeEnabled() ? 1 : 0 );
        values.put("upgrade_agent", restShellDevice.getUpgradeAgent() );

        values.put("machine_revision", restShellDevice.getMachineRevision() );
        values.put("machine_model", restShellDevice.getMachineModel() );
        values.put("machine_processor", restShellDevice.getMachineProcessor() );
        values.put("machine_manufacturer", restShellDevice.getMachineManufacturer() );
        values.put("machine_ram", restShellDevice.getMachineRam() );

        values.put("device_limited", restShellDevice.isDeviceLimited() ? 1 : 0);


        // Tags go into one serialized string column. With null tags the column is left out, so an
        // update keeps the stored tags and an insert leaves the column unset.
        if(restShellDevice.getTags()!=null){
            values.put("tags_string",AbstractMessage.serialize(restShellDevice.getTags()));
        }

        // A device with an id updates its row. A device without one is inserted. An id that
        // matches no row changes nothing.
        if (restShellDevice.getId() != null) {
            String idString = restShellDevice.getId().toString();
            db.update("rest_shell_device", values, String.format("%s=?", "_id"), new String[]{idString});
        } else {
            db.insert("rest_shell_device", null, values);
        }
    }

    @Override
    protected String getTableName() {
        return "rest_shell_device";
    }


    /**
     * Find all {RESTShellDevices}
     */
    public Cursor getAllCursor() {
        String sql = String.format("select * from %s", "rest_shell_device");
        return db.rawQuery(sql, null);
    }


    /**
     * Retrieve RestShellDevices that match the query provided.
     *
     * @param query A query, is used as a like clause.
     */
    public Cursor searchCursor(String query) {
        // The same %query% pattern is bound to both placeholders, so a row matches if either name
        // or description contains it.
        query = "%" + query + "%";
        String sql = String.format("select * from %s where %s like ? or %s like ? ORDER BY %s COLLATE NOCASE ASC",
                "rest_shell_device",
                "name", "description",
                "name");


        return db.rawQuery(sql, new String[]{query, query});
    }

    public List<RESTShellDevice> search(String query) {
        Cursor cursor = searchCursor(query);
        List<RESTShellDevice> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }

    /**
     * Reads every row and closes the cursor. An empty table gives an empty list.
     */
    public List<RESTShellDevice> getAll() {
        Cursor cursor = getAllCursor();
        List<RESTShellDevice> list = inflater.inflateEntity(cursor);
        cursor.close();
        return list;
    }


    /**
     * Returns the row with this _id, or null if there is none.
     */
    public RESTShellDevice getById(Long id) {
        String sql = String.format("select * from %s where %s=?", "rest_shell_device", "_id");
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
     * Returns the first row with this serial, or null if none matches.
     */
    public synchronized RESTShellDevice getBySerial(String serial) {
        String sql = String.format("select * from %s where %s=?", "rest_shell_device", "serial");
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
     * Changes only online_state. The online flag and all other columns keep their stored values. A
     * null id does nothing.
     */
    public void markDeviceOnline(Long deviceId, int online_state) {

        if (deviceId == null) return;

        ContentValues values = new ContentValues();
        values.put("online_state", online_state);
        db.update("rest_shell_device", values, "_id=?", new String[]{String.valueOf(deviceId)});
    }


    /**
     * Same as above but matched by serial. Every row with that serial is updated. A null serial
     * does nothing.
     */
    public void markDeviceOnline(String deviceSerial, int online_state) {

        if (deviceSerial == null) return;

        ContentValues values = new ContentValues();
        values.put("online_state", online_state);
        db.update("rest_shell_device", values, "serial=?", new String[]{deviceSerial});
    }


    /**
     * Rows are written inside one transaction. Any exception is logged, not thrown, and the
     * transaction is rolled back.
     */
    public synchronized void persist(List<RESTShellDevice> list, boolean removeOldData) {
        db.beginTransaction();
        try {
            if (removeOldData) {
                clear();
            }
            for (RESTShellDevice m : list) {
                persist(m);
                // If another thread is waiting, this commits the rows so far and starts a new
                // transaction. A later failure rolls back only the rows after the last yield.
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
