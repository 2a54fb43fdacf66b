/*
 * Holds one device's fields for the reboot widget. Gson uses the field names as JSON keys, so
 * renaming a field leaves it at its default whenever JSON saved earlier is read.
 */
package models

/**
 * A device as the reboot widget lists and stores it. The configure screen saves it as JSON under
 * the widget's id and the widget reads it back for its label and the reboot call.
 */
class DeviceItem {

    enum class States { on, off }

    /** The device's serial, which the backend's device URLs are made of. */
    var id: String? = null
    var name: String? = null
    var flag: States? = null

    /** The backend's device list has no such marks, so these stay null. */
    var isSystemDevice: Boolean? = null
    var isPinned: Boolean? = null

    /** Within the account's plan. */
    var isSubscribed = false

    /** Past the plan's limit on an account that pays: more devices need the checkout page. */
    var isCheckoutPending = false
}
