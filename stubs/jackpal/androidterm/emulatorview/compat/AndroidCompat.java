// Stand-in for the terminal emulator library's AndroidCompat (not served by any registry): gives
// the device's SDK level.
package jackpal.androidterm.emulatorview.compat;

import android.os.Build;

public class AndroidCompat {
    /**
     * The SDK Api Level of the current device.
     */
    public static final int SDK = Build.VERSION.SDK_INT;
}
