/*
 * Tells whether the stored signed-in user pays, reading shared storage afresh on each status call.
 * DevicesViewModel.Factory uses it to mark devices past the limit.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.core.storage.shared.SharedPrefsStorage
import com.velmetra.bradatia.management.ShellApplication

/**
 * The account's plan as the stored profile tells it.
 */
class SubscriptionViewModel(private val prefs: SharedPrefsStorage) : ViewModel() {

    /** True when the signed-in account pays (a paid or pro account). */
    fun status(): Boolean {
        val user = prefs.restShellUser ?: return false
        // The flags may be null, so comparing with true counts a missing flag as not paying. No
        // stored user also gives false.
        return user.paidAccount == true || user.proAccount == true
    }

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SubscriptionViewModel(SharedPrefsStorage.getInstance(ShellApplication.getInstance())) as T
    }
}
