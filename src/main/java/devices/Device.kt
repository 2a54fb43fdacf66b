/*
 * Wraps each listed device with a selection flag for the widget's picker, and builds the ordered,
 * filtered list that the adapter shows. sort takes the pinned and the other devices, orders and
 * filters them, and returns fresh rows that all start unselected.
 */
package devices

import models.DeviceItem
import java.text.Collator
import java.util.Locale

/**
 * A row of the widget's device list: the device and whether it is the picked one.
 */
class Device(val item: DeviceItem) {

    /**
     * DeviceAdapter reads this when binding a row to choose its background.
     */
    var isSelected = false

    val isCheckoutPending: Boolean
        get() = item.isCheckoutPending

    val isSubscribed: Boolean
        get() = item.isSubscribed

    companion object {

        /**
         * Pinned devices first, then the others, each group by name in the order of the given
         * locale (the default one when null). With a search text only the devices whose name
         * holds it, ignoring case, are kept.
         */
        fun sort(nonPinned: List<DeviceItem>, pinned: List<DeviceItem>, localOverride: Locale?, searchText: String?): List<Device> {
            val locale = localOverride ?: Locale.getDefault()
            // The collator compares names by the locale's rules rather than by code point. A
            // missing name compares as the empty string, so it sorts first in its group.
            val collator = Collator.getInstance(locale)
            val query = searchText?.lowercase(locale) ?: ""
            val byName = compareBy<DeviceItem, String>(collator) { it.name ?: "" }
            // Filtering comes after sorting, so pinned rows stay ahead. E.g. pinned [Zed] and
            // others [alpha, Beta] give Zed, alpha, Beta; with search "b" only Beta is kept.
            return (pinned.sortedWith(byName) + nonPinned.sortedWith(byName))
                .filter { query.isEmpty() || (it.name ?: "").lowercase(locale).contains(query) }
                .map { Device(it) }
        }
    }
}
