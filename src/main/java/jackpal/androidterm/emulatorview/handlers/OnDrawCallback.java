/*
 * Declares a callback that is notified once drawing has finished.
 */
package jackpal.androidterm.emulatorview.handlers;

public interface OnDrawCallback {
    void onDrawn();
}
