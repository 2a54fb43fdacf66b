/*
 * Declares a callback that receives shell input as a byte array.
 */
package jackpal.androidterm.emulatorview;

public interface ShellInputListener {
	void onInput(byte[] buffer);
}
