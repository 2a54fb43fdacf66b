/*
 * Hands fade animations to the shared ViewUtils helper with every argument unchanged, so timing
 * and the end callback behave as that helper defines.
 */
package utils

import android.view.View
import com.core.common.ViewUtils

/**
 * View animations of the Kotlin screens, done by the app's ViewUtils.
 */
object ViewAnimations {

    /** Fades the view in (or out) between startAlpha and full opacity, then runs onEnd. */
    fun animate(fadeIn: Boolean, view: View, duration: Int, onEnd: Runnable?, startAlpha: Float) {
        ViewUtils.applyFadeAnimation(fadeIn, view, duration, onEnd, startAlpha)
    }
}
