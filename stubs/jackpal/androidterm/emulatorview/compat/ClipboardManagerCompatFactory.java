// Stand-in for the terminal emulator library's ClipboardManagerCompatFactory (not served by any
// registry): hands out a ClipboardManagerCompat backed by the platform clipboard.
package jackpal.androidterm.emulatorview.compat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardManagerCompatFactory {

    public static ClipboardManagerCompat getManager(Context context) {
        return new PlatformClipboard(context);
    }

    private static class PlatformClipboard implements ClipboardManagerCompat {
        private final Context context;
        private final ClipboardManager clip;

        PlatformClipboard(Context context) {
            this.context = context;
            this.clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }

        @Override
        public CharSequence getText() {
            ClipData data = clip.getPrimaryClip();
            if (data == null || data.getItemCount() == 0) {
                return null;
            }
            return data.getItemAt(0).coerceToText(context);
        }

        @Override
        public boolean hasText() {
            CharSequence text = getText();
            return text != null && text.length() > 0;
        }

        @Override
        public void setText(CharSequence text) {
            clip.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
