/*
 * Rebuilds a RESTShellDevice from the cursor's current row, reading each column by name and
 * mirroring RESTShellDeviceDAO.persist. Integer flags become booleans, numeric columns come back
 * as doubles, and the tag string is parsed from JSON into a list of DeviceTag. The cursor must
 * already sit on a valid row, which EntityInflater arranges.
 */
package com.core.storage.database;

import android.database.Cursor;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.google.common.base.Strings;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class RESTShellDeviceInflater extends EntityInflater<RESTShellDevice> implements RESTShellDevice.Columns {

    @Override
    public RESTShellDevice inflateEntityAtCurrentPosition(Cursor cursor) {
        RESTShellDevice restShellDevice = new RESTShellDevice();


        // getColumnIndex returns -1 for a column the query did not return, which makes the
        // following getter fail, so any query handed here must select every column, as the DAO's
        // select * does.
        restShellDevice.setId(cursor.getLong(cursor.getColumnIndex(FIELD_ID)));
        // A SQL NULL in a numeric column reads as 0 or 0.0 through these getters, so a missing
        // value cannot be told apart from zero.
        restShellDevice.setRamCapacity(cursor.getDouble(cursor.getColumnIndex(FIELD_RAM_CAPACITY)));
        restShellDevice.setProcessorSpeed(cursor.getDouble(cursor.getColumnIndex(FIELD_PROCESSOR_SPEED)));
        restShellDevice.setOperatingSystem(cursor.getString(cursor.getColumnIndex(FIELD_OPERATING_SYSTEM)));
        restShellDevice.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME)));
        restShellDevice.setAgentVersion(cursor.getString(cursor.getColumnIndex(FIELD_AGENT_VERSION)));
        restShellDevice.setCreatedTimeString(cursor.getString(cursor.getColumnIndex(FIELD_CREATED_TIME)));
        restShellDevice.setDescription(cursor.getString(cursor.getColumnIndex(FIELD_DESCRIPTION)));
        restShellDevice.setDiskCapacity(cursor.getDouble(cursor.getColumnIndex(FIELD_DISK_CAPACITY)));
        restShellDevice.setDiskUsed(cursor.getDouble(cursor.getColumnIndex(FIELD_DISK_USED)));
        restShellDevice.setMachineType(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_TYPE)));
        restShellDevice.setMachineTypeDisplay(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_TYPE_DISPLAY)));
        // Only a stored 1 gives true; 0, NULL or any other number gives false.
        restShellDevice.setOnline(cursor.getInt(cursor.getColumnIndex(FIELD_ONLINE)) == 1);
        restShellDevice.setOnlineState(cursor.getInt(cursor.getColumnIndex(FIELD_ONLINE_STATE)));
        restShellDevice.setPortsUrl(cursor.getString(cursor.getColumnIndex(FIELD_PORTS_URL)));
        restShellDevice.setRebootUrl(cursor.getString(cursor.getColumnIndex(FIELD_REBOOT_URL)));
        restShellDevice.setUname(cursor.getString(cursor.getColumnIndex(FIELD_UNAME)));
        restShellDevice.setUrl(cursor.getString(cursor.getColumnIndex(FIELD_URL)));
        restShellDevice.setSerial(cursor.getString(cursor.getColumnIndex(FIELD_SERIAL)));
        restShellDevice.setWormholeSlug(cursor.getString(cursor.getColumnIndex(FIELD_WORMHOLE_SLUG)));
        restShellDevice.setMachineTypeShortDisplay(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_TYPE_SHORT_DISPLAY)));
        restShellDevice.setDiagnosticsPermitted(cursor.getInt(cursor.getColumnIndex(FIELD_DIAGNOSTICS_PERMITTED)) == 1);
        restShellDevice.setToolsPermitted(cursor.getInt(cursor.getColumnIndex(FIELD_TOOLS_PERMITTED)) == 1);
        restShellDevice.setWormholeEnabled(cursor.getInt(cursor.getColumnIndex(FIELD_WORMHOLE_ENABLED)) == 1);
        restShellDevice.setUpgradeAgent(cursor.getString(cursor.getColumnIndex(FIELD_UPGRADE_AGENT)));

        // This column holds the string written by AbstractMessage.serialize; when it is null or
        // empty, setTags is skipped and the device keeps the tag list it was constructed with.
        String tagsString = cursor.getString(cursor.getColumnIndex(FIELD_TAGS_STRING));
        if(!Strings.isNullOrEmpty(tagsString)){
            // The anonymous TypeToken subclass keeps the generic type ArrayList<DeviceTag> at
            // runtime, so the JSON parse knows to build DeviceTag elements.
            Type type = new TypeToken<ArrayList<DeviceTag>>(){}.getType();
            List<DeviceTag> tags = AbstractMessage.fromJsonString(tagsString, type);
            restShellDevice.setTags(tags);
        }

        restShellDevice.setMachineRevision(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_REVISION)));
        restShellDevice.setMachineModel(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_MODEL)));
        restShellDevice.setMachineProcessor(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_PROCESSOR)));
        restShellDevice.setMachineManufacturer(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_MANUFACTURER)));
        restShellDevice.setMachineRam(cursor.getString(cursor.getColumnIndex(FIELD_MACHINE_RAM)));

        // Same 1-means-true rule as the other flags, matching the 1 or 0 that persist writes for
        // this column.
        restShellDevice.setDeviceLimited(cursor.getInt(cursor.getColumnIndex(FIELD_LIMITED)) == 1);

        return restShellDevice;
    }
}
