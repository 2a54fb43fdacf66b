/*
 * Loads the account's devices from the backend's search and publishes them, along with a loading
 * flag, for the widget's configure screen. Creating the model starts a search with no text. Each
 * later loadDevices call replaces the published list only when the search returns a valid
 * response. Subscribed devices come first, then the limited ones.
 */
package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.core.network.ws.ShellRESTService
import com.core.network.ws.ShellRESTServiceImpl
import com.core.network.ws.restMessages.RESTShellDevice
import com.core.storage.shared.SharedPrefsStorage
import com.velmetra.bradatia.management.ShellApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import models.DeviceItem

/**
 * The account's devices from the backend's search, all of them at first, then for each search
 * text. Devices within the plan are subscribed; those past its limit need the checkout page when
 * the account pays, a subscription when not.
 */
class DevicesViewModel(private val service: ShellRESTService, paidAccount: Boolean) : ViewModel() {

    private val loading = MutableLiveData<Boolean>()
    private val devices = MutableLiveData<List<DeviceItem>>()

    init {
        loadDevices(paidAccount, null)
    }

    fun loading(): LiveData<Boolean> = loading

    fun devices(): LiveData<List<DeviceItem>> = devices

    /** A failed search leaves the list as it was. */
    fun loadDevices(paidAccount: Boolean, searchText: String?) {
        // This runs on the main thread before the coroutine starts, so the spinner shows at once.
        // viewModelScope runs the rest on the main dispatcher too.
        loading.value = true
        viewModelScope.launch {
            // Only the blocking search moves to the IO dispatcher; the result comes back to main,
            // where LiveData values can be set directly.
            val response = withContext(Dispatchers.IO) { service.search(null, searchText) }
            loading.value = false
            if (response.isValid) {
                val result = response.expectedResponse
                // E.g. two devices plus one limited device on a paying account give three items;
                // the last has isSubscribed false and isCheckoutPending true. Without payment it
                // has both false.
                devices.value = result.devices.orEmpty().map { item(it, true, false) } +
                    result.limitedDevices.orEmpty().map { item(it, false, paidAccount) }
            }
        }
    }

    private fun item(device: RESTShellDevice, subscribed: Boolean, checkoutPending: Boolean) = DeviceItem().apply {
        id = device.serial
        name = device.name
        isSubscribed = subscribed
        isCheckoutPending = checkoutPending
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val app = ShellApplication.getInstance()
            // The plan is read once, when the model is created, and used for the first load; later
            // loads take it from the caller.
            val paidAccount = SubscriptionViewModel(SharedPrefsStorage.getInstance(app)).status()
            return DevicesViewModel(ShellRESTServiceImpl.getInstance(app), paidAccount) as T
        }
    }
}
