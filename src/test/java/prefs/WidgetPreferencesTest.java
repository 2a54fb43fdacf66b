/*
 * Checks WidgetPreferences, which stores data per widget id. Each id holds the device as
 * serialized JSON, a loading flag and a status number. The test writes all three for widget 7,
 * reads them back, and checks that widget 8 has nothing stored. Then it checks that remove puts
 * widget 7 back to no device, not loading and status 0.
 */
package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import links.DeviceUrlBuilder;
import models.DeviceItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPreferencesTest {

    @Test
    public void theSavedDeviceIsReadBackUntilTheWidgetIsRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        WidgetPreferences prefs = WidgetPreferences.INSTANCE;
        DeviceUrlBuilder.Serializer serializer = DeviceUrlBuilder.INSTANCE.getSerializer();
        DeviceItem device = new DeviceItem();
        device.setId("0000a1");
        device.setName("kitchen-pi");
        device.setSubscribed(true);

        // The device is stored in the serializer's form and is read back through the same
        // serializer.
        prefs.save(context, 7, serializer.serialize(device));
        prefs.setLoading(context, 7, true);
        prefs.setStatus(context, 7, 2);
        DeviceItem read = serializer.deserialize(prefs.getDevice(context, 7), DeviceItem.class);
        assertEquals("0000a1", read.getId());
        assertEquals("kitchen-pi", read.getName());
        assertTrue(read.isSubscribed());
        assertTrue(prefs.isLoading(context, 7));
        assertEquals(2, prefs.getStatus(context, 7));
        // No device was saved for id 8, so getDevice returns null.
        assertNull(prefs.getDevice(context, 8));

        prefs.remove(context, 7);
        assertNull(prefs.getDevice(context, 7));
        assertFalse(prefs.isLoading(context, 7));
        // After remove, the reads give their defaults: null device, false loading and status 0.
        assertEquals(0, prefs.getStatus(context, 7));
    }
}
