// Stand-in for the terminal emulator library's ClipboardManagerCompat (not served by any
// registry): plain text access to the clipboard.
package jackpal.androidterm.emulatorview.compat;

public interface ClipboardManagerCompat {
    CharSequence getText();

    boolean hasText();

    void setText(CharSequence text);
}
