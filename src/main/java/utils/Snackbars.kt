/*
 * Shows a short message as the app's toast. The style's enum name picks the toast theme with the
 * same name, so a style with no matching theme makes valueOf throw IllegalArgumentException.
 */
package utils

import android.app.Activity
import com.bradatia.shell.core.utils.DTPToastUtil

/**
 * Short messages over a screen, drawn as the app's custom toast.
 */
object Snackbars {

    /** Named as the toast's themes. */
    enum class Style { LIGTH }

    fun show(text: CharSequence, style: Style, activity: Activity) {
        DTPToastUtil.dispatch(text, DTPToastUtil.DTPToastTheme.valueOf(style.name), activity)
    }
}
