/*
 * Exercises the device and tag tables of the local database in one run. It parses API-shaped JSON
 * into message objects and stores them, then reads them back by serial, id, uid and search. It
 * then changes one state, replaces the cache and finally clears it. Each step depends on the ones
 * before it, so the order of the asserts follows the order of the data's changes.
 */
package com.core.storage.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.core.network.ws.messages.AbstractMessage;
import com.core.network.ws.restMessages.DeviceTag;
import com.core.network.ws.restMessages.RESTShellDevice;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DAOTest {

    /**
     * Two devices: the first has every field and a tag, the second only the basics, so the
     * defaults for absent fields also get checked.
     */
    private static final String DEVICES = "["
            + "{\"serial\":\"0000a1\",\"name\":\"kitchen-pi\",\"description\":\"Fridge monitor\",\"online\":true,"
            + "\"agent_version\":\"0.5.4\",\"url\":\"http://127.0.0.1/api/devices/0000a1/\",\"diagnostics_permitted\":true,"
            + "\"tags\":[{\"uid\":\"t1\",\"name\":\"home\",\"tag_type\":\"user\"}]},"
            + "{\"serial\":\"0000b2\",\"name\":\"garage\",\"description\":\"Door opener\",\"online\":false}]";

    @Test
    public void devicesAndTagsFromTheApiAreStoredAndReadBack() {
        DAO dao = DAO.getInstance(RuntimeEnvironment.getApplication());
        List<RESTShellDevice> devices = AbstractMessage.fromJsonString(DEVICES, new TypeToken<List<RESTShellDevice>>() {}.getType());
        dao.getRestShellDeviceDAO().persist(devices, true);

        RESTShellDevice kitchen = dao.getRestShellDeviceDAO().getBySerial("0000a1");
        assertEquals("kitchen-pi", kitchen.getName());
        assertTrue(kitchen.getOnline());
        assertTrue(kitchen.isDiagnosticsPermitted());
        // The JSON has no tools flag, so the stored device reads as not permitted.
        assertFalse(kitchen.isToolsPermitted());
        assertEquals("http://127.0.0.1/api/devices/0000a1/", kitchen.getUrl());
        assertEquals("home", kitchen.getTags().get(0).getName());
        // getById, given the id read back from the stored row, returns the same device.
        assertEquals(kitchen.getName(), dao.getRestShellDeviceDAO().getById(kitchen.getId()).getName());

        // search looks in name and description
        assertEquals("garage", dao.getRestShellDeviceDAO().search("door").get(0).getName());
        // An empty search text matches every stored device.
        assertEquals(2, dao.getRestShellDeviceDAO().search("").size());

        dao.getRestShellDeviceDAO().markDeviceOnline("0000b2", 1);
        assertEquals(1, dao.getRestShellDeviceDAO().getBySerial("0000b2").getOnlineState());

        // a new list with removeOldData replaces the cache
        dao.getRestShellDeviceDAO().persist(devices.subList(1, 2), true);
        assertNull(dao.getRestShellDeviceDAO().getBySerial("0000a1"));

        List<DeviceTag> tags = AbstractMessage.fromJsonString(
                "[{\"uid\":\"t1\",\"name\":\"home\",\"tag_type\":\"user\"},{\"uid\":\"f1\",\"name\":\"Online\",\"tag_type\":\"filter\",\"field\":\"online\"}]",
                new TypeToken<List<DeviceTag>>() {}.getType());
        dao.getDeviceTagDAO().persist(tags, true);
        // Both tag kinds are stored, and the filter tag keeps its field value.
        assertEquals(2, dao.getDeviceTagDAO().getAll().size());
        assertEquals("online", dao.getDeviceTagDAO().getByUid("f1").getField());

        dao.clearCache();
        // clearCache empties both tables.
        assertEquals(Arrays.asList(), dao.getRestShellDeviceDAO().getAll());
        assertEquals(0, dao.getDeviceTagDAO().getAll().size());
    }
}
