/*
 * Checks Device.Companion.sort, which merges two lists of DeviceItem. Items of the second list
 * come first, and each group is sorted by name. A search text keeps only names that contain it,
 * ignoring case.
 */
package devices;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import models.DeviceItem;
import org.junit.Test;

public class DeviceTest {

    private static List<DeviceItem> items(String... names) {
        List<DeviceItem> list = new ArrayList<>();
        for (String name : names) {
            DeviceItem item = new DeviceItem();
            item.setName(name);
            list.add(item);
        }
        return list;
    }

    private static List<String> names(List<Device> devices) {
        List<String> names = new ArrayList<>();
        for (Device device : devices) {
            names.add(device.getItem().getName());
        }
        return names;
    }

    @Test
    public void pinnedComeFirstAndEachGroupIsByName() {
        // Traced: the second list gives barn, shed, then the first list gives Attic, garage,
        // kitchen.
        List<Device> sorted = Device.Companion.sort(items("garage", "Attic", "kitchen"), items("shed", "barn"), Locale.ENGLISH, null);
        assertEquals(Arrays.asList("barn", "shed", "Attic", "garage", "kitchen"), names(sorted));
    }

    @Test
    public void searchTextKeepsNamesHoldingItIgnoringCase() {
        // "PI" drops garage; Pi-shed, from the second list, leads, followed by Kitchen-pi and
        // pi-zero.
        List<Device> sorted = Device.Companion.sort(items("Kitchen-pi", "garage", "pi-zero"), items("Pi-shed"), Locale.ENGLISH, "PI");
        assertEquals(Arrays.asList("Pi-shed", "Kitchen-pi", "pi-zero"), names(sorted));
        // A null locale with empty search text still returns all 4 items.
        assertEquals(4, Device.Companion.sort(items("a", "b"), items("c", "d"), null, "").size());
    }
}
