/*
 * Base for screens that report each visit: every time a screen resumes, onResume sends its
 * getScreenName() to the page tracker with the activity as context. It also exposes the stored
 * dev-mode switch and the first locale of the screen's configuration.
 */
package base

import androidx.appcompat.app.AppCompatActivity
import com.core.storage.shared.SharedPrefsStorage
import com.velmetra.bradatia.management.utils.FirebaseHandler
import java.util.Locale

/**
 * Base of the screens that build their own content view (view bindings): each names itself for
 * page tracking.
 */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getScreenName(): String

    override fun onResume() {
        super.onResume()
        FirebaseHandler.getInstance(this).trackPage(getScreenName(), this)
    }

    /** True in dev mode, where the app talks to the test environment. */
    fun isTestEnvironment(): Boolean = SharedPrefsStorage.getInstance(this).devMode

    /** The locale of this screen's resources, which lists follow. */
    fun getLocalOverride(): Locale = resources.configuration.locales[0]
}
