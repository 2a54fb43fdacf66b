// Stand-in for the terminal emulator library's TermSession (not served by any registry): a plain
// terminal session. It keeps the transcript of what the shell sent, with carriage return, newline,
// backspace and tab applied and escape sequences skipped, and writes typed text to its output
// stream. It is not a full terminal emulator.
package jackpal.androidterm.emulatorview.handlers;

import android.util.Log;

import jackpal.androidterm.emulatorview.EmulatorView;
import jackpal.androidterm.emulatorview.ShellInputListener;
import jackpal.androidterm.emulatorview.UpdateCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TermSession implements ShellInputListener {
    private static final char ESC = 27;
    private static final char BEL = 7;

    // parser states for incoming data
    private static final int STATE_TEXT = 0;
    private static final int STATE_ESC = 1;
    private static final int STATE_CSI = 2;
    private static final int STATE_OSC = 3;
    private static final int STATE_OSC_ESC = 4;
    private static final int STATE_CHARSET = 5;

    /**
     * Called after the terminal view has drawn; ShellConnection sets it to wake its receiver.
     */
    public OnDrawCallback onDrawnListener;

    private ShellConnection shellConnection;
    private EmulatorView terminalView;
    private InputStream termIn;
    private OutputStream termOut;
    private final List<UpdateCallback> updateCallbacks = new ArrayList<UpdateCallback>();

    private final List<StringBuilder> lines = new ArrayList<StringBuilder>();
    private int column;
    private int state = STATE_TEXT;
    private boolean finished;

    public TermSession() {
        lines.add(new StringBuilder());
    }

    public void setShellConnection(ShellConnection shellConnection) {
        this.shellConnection = shellConnection;
    }

    public void setTermIn(InputStream termIn) {
        this.termIn = termIn;
    }

    /**
     * Typed text goes to this stream.
     */
    public void setTermOut(OutputStream termOut) {
        this.termOut = termOut;
    }

    /**
     * The view is redrawn whenever the transcript changes.
     */
    public void setTerminalView(EmulatorView terminalView) {
        this.terminalView = terminalView;
    }

    public void addUpdateExtraCallback(UpdateCallback callback) {
        synchronized (updateCallbacks) {
            if (!updateCallbacks.contains(callback)) {
                updateCallbacks.add(callback);
            }
        }
    }

    /**
     * Drops the update callbacks and the draw listener; the terminal view stays.
     */
    public void clearListeners() {
        synchronized (updateCallbacks) {
            updateCallbacks.clear();
        }
        onDrawnListener = null;
    }

    /**
     * Shell output: added to the transcript, then the callbacks are told and the view redrawn.
     */
    @Override
    public void onInput(byte[] buffer) {
        String text = new String(buffer, StandardCharsets.UTF_8);
        synchronized (this) {
            for (int i = 0; i < text.length(); i++) {
                process(text.charAt(i));
            }
        }
        for (UpdateCallback callback : copyCallbacks()) {
            callback.onUpdate();
        }
        EmulatorView view = terminalView;
        if (view != null) {
            view.postInvalidate();
        }
    }

    /**
     * Typed text is written to the output stream, then the callbacks are told so it gets sent.
     */
    public void write(String data) {
        OutputStream out = termOut;
        if (finished || out == null || data == null || data.isEmpty()) {
            return;
        }
        try {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Log.e(getClass().getName(), "write failed", e);
            return;
        }
        for (UpdateCallback callback : copyCallbacks()) {
            callback.onTeminalWrite();
        }
    }

    /**
     * Forgets a partly received escape sequence, so the next data is read as plain text.
     */
    public synchronized void clearBuffers() {
        state = STATE_TEXT;
    }

    /**
     * The whole transcript, one line per row.
     */
    public synchronized String getTranscriptText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /**
     * The last count lines of the transcript, oldest first.
     */
    public synchronized List<String> getLastLines(int count) {
        int from = Math.max(0, lines.size() - Math.max(0, count));
        List<String> result = new ArrayList<String>(lines.size() - from);
        for (int i = from; i < lines.size(); i++) {
            result.add(lines.get(i).toString());
        }
        return result;
    }

    /**
     * Ends the session: nothing more is written and the view reports that exit was requested.
     */
    public void finish() {
        finished = true;
        EmulatorView view = terminalView;
        if (view != null) {
            view.onSessionFinished();
        }
    }

    private List<UpdateCallback> copyCallbacks() {
        synchronized (updateCallbacks) {
            return new ArrayList<UpdateCallback>(updateCallbacks);
        }
    }

    private void process(char c) {
        switch (state) {
            case STATE_ESC:
                if (c == '[') {
                    state = STATE_CSI;
                } else if (c == ']') {
                    state = STATE_OSC;
                } else if (c == '(' || c == ')' || c == '*' || c == '+' || c == '#' || c == '%') {
                    state = STATE_CHARSET;
                } else {
                    state = STATE_TEXT;
                }
                return;
            case STATE_CSI:
                // parameters and intermediates run until a final byte from '@' to '~'
                if (c >= '@' && c <= '~') {
                    state = STATE_TEXT;
                }
                return;
            case STATE_OSC:
                if (c == BEL) {
                    state = STATE_TEXT;
                } else if (c == ESC) {
                    state = STATE_OSC_ESC;
                }
                return;
            case STATE_OSC_ESC:
                // ESC \ ends the sequence as BEL does
                state = c == '\\' ? STATE_TEXT : STATE_OSC;
                return;
            case STATE_CHARSET:
                state = STATE_TEXT;
                return;
            default:
                break;
        }

        StringBuilder line = lines.get(lines.size() - 1);
        if (c == ESC) {
            state = STATE_ESC;
        } else if (c == '\r') {
            column = 0;
        } else if (c == '\n') {
            lines.add(new StringBuilder());
            column = 0;
        } else if (c == '\b') {
            if (column > 0) {
                column--;
            }
        } else if (c == '\t') {
            int next = (column / 8 + 1) * 8;
            while (column < next) {
                put(line, ' ');
            }
        } else if (c >= ' ' && c != 127) {
            put(line, c);
        }
    }

    /**
     * Writes c at the cursor column, over what is there, padding with spaces when past the end.
     */
    private void put(StringBuilder line, char c) {
        while (line.length() < column) {
            line.append(' ');
        }
        if (column < line.length()) {
            line.setCharAt(column, c);
        } else {
            line.append(c);
        }
        column++;
    }
}
