/*
 * Reboots a device with two blocking REST calls: it looks up the device by serial, then posts to
 * the reboot URL that the record carries. One lazily created instance is shared. RebootResponse
 * wraps whichever error came back, so callers can read success, code and message.
 */
package repositories

import com.core.network.ws.ShellRESTService
import com.core.network.ws.ShellRESTServiceImpl
import com.core.network.ws.WsHTTPError
import com.velmetra.bradatia.management.ShellApplication

/**
 * Device calls of the reboot widget, through the app's REST service. Blocking: call it off the
 * main thread.
 */
class DeviceRepository private constructor(private val service: ShellRESTService) {

    companion object {
        private var instance: DeviceRepository? = null

        @Synchronized
        fun instance(): DeviceRepository {
            // @Synchronized keeps two threads from building two instances on first use.
            return instance ?: DeviceRepository(ShellRESTServiceImpl.getInstance(ShellApplication.getInstance())).also { instance = it }
        }
    }

    /**
     * Reboots the device with this serial: its record gives the reboot URL, which is then posted
     * to. The first failing call is the result.
     */
    fun reboot(id: String?): RebootResponse {
        val device = service.getDevice(id)
        if (!device.isValid) {
            // A failed lookup that carries no error object still reports failure, with code 0 and
            // an empty message.
            return RebootResponse(device.error ?: WsHTTPError(0, ""))
        }
        // The reboot is posted only after a valid lookup. Its error, or null on success, becomes
        // the result.
        return RebootResponse(service.callReboot(device.expectedResponse.rebootUrl).error)
    }

    /** The outcome of a reboot: success, or the HTTP code (0 without a connection) and message. */
    class RebootResponse(private val error: WsHTTPError?) {

        val isSuccessful: Boolean
            get() = error == null

        fun code(): Int = error?.code ?: 200

        fun errorBody(): ErrorBody? = error?.let { ErrorBody(it.message ?: "") }

        class ErrorBody(private val message: String) {
            fun errorMessage(): String = message
        }
    }
}
