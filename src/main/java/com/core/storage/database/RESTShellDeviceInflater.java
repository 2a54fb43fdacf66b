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

/**
 * Maps one rest_shell_device row onto a RESTShellDevice. Column names must match those written by
 * RESTShellDeviceDAO.persist.
 */
public class RESTShellDeviceInflater extends EntityInflater<RESTShellDevice> implements RESTShellDevice.Columns {

    @Override
    public RESTShellDevice inflateEntityAtCurrentPosition(Cursor cursor) {
        RESTShellDevice restShellDevice = new RESTShellDevice();


        // Keeping _id lets a later persist update this row instead of inserting a copy.
        restShellDevice.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        restShellDevice.setRamCapacity(cursor.getDouble(cursor.getColumnIndex("ram_capacity")));
        restShellDevice.setProcessorSpeed(cursor.getDouble(cursor.getColumnIndex("processor_speed")));
        restShellDevice.setOperatingSystem(cursor.getString(cursor.getColumnIndex("operating_system")));
        restShellDevice.setName(cursor.getString(cursor.getColumnIndex("name")));
        restShellDevice.setAgentVersion(cursor.getString(cursor.getColumnIndex("agent_version")));
        restShellDevice.setCreatedTimeString(cursor.getString(cursor.getColumnIndex("created_time")));
        restShellDevice.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        restShellDevice.setDiskCapacity(cursor.getDouble(cursor.getColumnIndex("disk_capacity")));
        restShellDevice.setDiskUsed(cursor.getDouble(cursor.getColumnIndex("disk_used")));
        restShellDevice.setMachineType(cursor.getString(cursor.getColumnIndex("machine_type")));
        restShellDevice.setMachineTypeDisplay(cursor.getString(cursor.getColumnIndex("machine_type_display")));
        // Any stored value other than 1 reads as false. The same holds for the other flag columns.
        restShellDevice.setOnline(cursor.getInt(cursor.getColumnIndex("online")) == 1);
        restShellDevice.setOnlineState(cursor.getInt(cursor.getColumnIndex("online_state")));
        restShellDevice.setPortsUrl(cursor.getString(cursor.getColumnIndex("ports_url")));
        restShellDevice.setRebootUrl(cursor.getString(cursor.getColumnIndex("reboot_url")));
        restShellDevice.setUname(cursor.getString(cursor.getColumnIndex("uname")));
        restShellDevice.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        restShellDevice.setSerial(cursor.getString(cursor.getColumnIndex("serial")));
        restShellDevice.setWormholeSlug(cursor.getString(cursor.getColumnIndex("wormhole_slug")));
        restShellDevice.setMachineTypeShortDisplay(cursor.getString(cursor.getColumnIndex("machine_type_short_display")));
        restShellDevice.setDiagnosticsPermitted(cursor.getInt(cursor.getColumnIndex("diagnostics_permitted")) == 1);
        restShellDevice.setToolsPermitted(cursor.getInt(cursor.getColumnIndex("tools_permitted")) == 1);
        restShellDevice.setWormholeEnabled(cursor.getInt(cursor.getColumnIndex("wormhole_enabled")) == 1);
        restShellDevice.setUpgradeAgent(cursor.getString(cursor.getColumnIndex("upgrade_agent")));

        // A null or empty tags_string leaves the tags unset on the new object.
        String tagsString = cursor.getString(cursor.getColumnIndex("tags_string"));
        if(!Strings.isNullOrEmpty(tagsString)){
            // The TypeToken carries the full generic type, so the entries decode as DeviceTag
            // objects inside an ArrayList.
            Type type = new TypeToken<ArrayList<DeviceTag>>(){}.getType();
            List<DeviceTag> tags = AbstractMessage.fromJsonString(tagsString, type);
            restShellDevice.setTags(tags);
        }

        restShellDevice.setMachineRevision(cursor.getString(cursor.getColumnIndex("machine_revision")));
        restShellDevice.setMachineModel(cursor.getString(cursor.getColumnIndex("machine_model")));
        restShellDevice.setMachineProcessor(cursor.getString(cursor.getColumnIndex("machine_processor")));
        restShellDevice.setMachineManufacturer(cursor.getString(cursor.getColumnIndex("machine_manufacturer")));
        restShellDevice.setMachineRam(cursor.getString(cursor.getColumnIndex("machine_ram")));

        restShellDevice.setDeviceLimited(cursor.getInt(cursor.getColumnIndex("device_limited")) == 1);

        return restShellDevice;
    }
}
