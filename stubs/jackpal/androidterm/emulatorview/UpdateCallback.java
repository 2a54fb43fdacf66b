// Stand-in for the terminal emulator library's UpdateCallback (not served by any registry): told
// when a session's transcript changes and when typed text has been written for the shell.
package jackpal.androidterm.emulatorview;

public interface UpdateCallback {
    /**
     * The transcript changed.
     */
    void onUpdate();

    /**
     * Typed text was written to the session's output stream and is waiting to be sent.
     */
    void onTeminalWrite();
}
