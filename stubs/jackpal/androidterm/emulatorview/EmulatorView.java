// Stand-in for the terminal emulator library's EmulatorView (not served by any registry): a plain
// terminal view. It draws the last rows of its session's transcript in monospace text on a dark
// background and hands key presses and committed text to the session.
package jackpal.androidterm.emulatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import jackpal.androidterm.emulatorview.compat.ClipboardManagerCompatFactory;
import jackpal.androidterm.emulatorview.handlers.OnDrawCallback;
import jackpal.androidterm.emulatorview.handlers.TermSession;

import java.util.ArrayList;
import java.util.List;

public class EmulatorView extends View {

    public interface EmulatorViewListener {
        /**
         * The number of rows or columns that fit in the view changed.
         */
        void onSizeChanged(Integer rows, Integer columns);

        /**
         * The session was finished.
         */
        void onExitRequested();

        /**
         * Control mode was switched on or off.
         */
        void onControlStatusChanged(boolean status);

        /**
         * Ctrl+V was typed in control mode; returns true when the listener pasted instead.
         */
        boolean onPaste();
    }

    private static final float DEFAULT_TEXT_SIZE_SP = 10;
    private static final int SELECTION_COLOR = 0x664F8FB0;

    private final TermSession session;
    private final BaseTextRenderer renderer;
    private final GestureDetector gestureDetector;
    private final Paint selectionPaint;
    private EmulatorViewListener listener;
    private Runnable longPressAction;
    private Runnable singleTapAction;

    private boolean controlKey;
    private boolean selectingText;
    // selection ends as row * columns + column over the rows last drawn; -1 when none
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private List<String> shownRows = new ArrayList<String>();

    private int reportedRows;
    private int reportedColumns;

    /**
     * The metrics are not needed by this plain view; the text size is given in pixels.
     */
    public EmulatorView(Context context, TermSession session, DisplayMetrics metrics) {
        super(context);
        this.session = session;
        this.renderer = new BaseTextRenderer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_TEXT_SIZE_SP, context.getResources().getDisplayMetrics()));
        this.selectionPaint = new Paint();
        this.selectionPaint.setColor(SELECTION_COLOR);
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (singleTapAction != null) {
                    singleTapAction.run();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressAction != null) {
                    longPressAction.run();
                }
            }
        });
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setListener(EmulatorViewListener listener) {
        this.listener = listener;
    }

    public void setOnLongPressAction(Runnable action) {
        this.longPressAction = action;
    }

    public void setonSingleTapAction(Runnable action) {
        this.singleTapAction = action;
    }

    /**
     * The size is in pixels. The rows and columns that fit are reported again.
     */
    public void setTextSize(int size) {
        renderer.setTextSize(size);
        updateSize(true);
        invalidate();
    }

    public int getVisibleRows() {
        return getHeight() / renderer.getCharacterHeight();
    }

    public int getVisibleColumns() {
        float charWidth = renderer.getCharacterWidth();
        return charWidth > 0 ? (int) (getWidth() / charWidth) : 0;
    }

    /**
     * Reports the rows and columns that fit to the listener when they changed, or always when
     * force is set. Nothing is reported before the view has a size.
     */
    public void updateSize(boolean force) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int rows = getVisibleRows();
        int columns = getVisibleColumns();
        if (force || rows != reportedRows || columns != reportedColumns) {
            reportedRows = rows;
            reportedColumns = columns;
            if (listener != null) {
                listener.onSizeChanged(rows, columns);
            }
        }
    }

    /**
     * Switches control mode on: the next typed character is sent as its control character.
     */
    public void sendControlKey() {
        controlKey = true;
        if (listener != null) {
            listener.onControlStatusChanged(true);
        }
    }

    /**
     * Switches control mode off.
     */
    public void clearSpecialKeyStatus() {
        controlKey = false;
        if (listener != null) {
            listener.onControlStatusChanged(false);
        }
    }

    /**
     * In selecting mode a drag marks text, which is copied to the clipboard when the finger lifts;
     * that also ends the mode.
     */
    public void toggleSelectingText() {
        selectingText = !selectingText;
        selectionStart = -1;
        selectionEnd = -1;
        invalidate();
    }

    /**
     * Called by the session when it is finished.
     */
    public void onSessionFinished() {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onExitRequested();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.drawBackground(canvas);
        int rows = getVisibleRows();
        int columns = getVisibleColumns();
        shownRows = wrapRows(session.getLastLines(rows), rows, columns);
        int height = renderer.getCharacterHeight();
        float charWidth = renderer.getCharacterWidth();
        for (int i = 0; i < shownRows.size(); i++) {
            if (selectionStart >= 0 && columns > 0) {
                int from = Math.max(Math.min(selectionStart, selectionEnd), i * columns);
                int to = Math.min(Math.max(selectionStart, selectionEnd), i * columns + columns - 1);
                if (from <= to) {
                    canvas.drawRect((from - i * columns) * charWidth, i * height,
                            (to - i * columns + 1) * charWidth, (i + 1) * height, selectionPaint);
                }
            }
            renderer.drawRow(canvas, shownRows.get(i), i * height);
        }
        OnDrawCallback drawn = session.onDrawnListener;
        if (drawn != null) {
            drawn.onDrawn();
        }
    }

    /**
     * Cuts the lines into rows of the given width and keeps the last count rows.
     */
    private static List<String> wrapRows(List<String> lines, int count, int columns) {
        List<String> rows = new ArrayList<String>();
        for (String line : lines) {
            if (columns <= 0 || line.length() <= columns) {
                rows.add(line);
                continue;
            }
            for (int i = 0; i < line.length(); i += columns) {
                rows.add(line.substring(i, Math.min(line.length(), i + columns)));
            }
        }
        return rows.size() > count ? rows.subList(rows.size() - count, rows.size()) : rows;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selectingText) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        int columns = getVisibleColumns();
        if (columns <= 0) {
            return true;
        }
        int row = Math.max(0, (int) (event.getY() / renderer.getCharacterHeight()));
        int column = Math.max(0, Math.min(columns - 1, (int) (event.getX() / renderer.getCharacterWidth())));
        int cell = row * columns + column;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                selectionStart = cell;
                selectionEnd = cell;
                break;
            case MotionEvent.ACTION_MOVE:
                selectionEnd = cell;
                break;
            case MotionEvent.ACTION_UP:
                selectionEnd = cell;
                copySelection(columns);
                selectingText = false;
                selectionStart = -1;
                selectionEnd = -1;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void copySelection(int columns) {
        int from = Math.min(selectionStart, selectionEnd);
        int to = Math.max(selectionStart, selectionEnd);
        StringBuilder sb = new StringBuilder();
        for (int row = from / columns; row <= to / columns && row < shownRows.size(); row++) {
            String text = shownRows.get(row);
            int start = row == from / columns ? from % columns : 0;
            int end = row == to / columns ? to % columns + 1 : columns;
            if (sb.length() > 0) {
                sb.append('\n');
            }
            if (start < text.length()) {
                sb.append(text, start, Math.min(end, text.length()));
            }
        }
        if (sb.length() > 0) {
            ClipboardManagerCompatFactory.getManager(getContext().getApplicationContext()).setText(sb.toString());
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                sendText(text.toString());
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++) {
                    sendText("\u007f");
                }
                return true;
            }
        };
    }

    /**
     * Only Enter, Delete, Tab, Escape, the four arrows and keys that give a Unicode character are
     * mapped here; every other key goes to the default View handling. The library's key listener
     * also maps function keys, Home, End, Insert, forward delete and the page keys.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String text;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                text = "\r";
                break;
            case KeyEvent.KEYCODE_DEL:
                text = "\u007f";
                break;
            case KeyEvent.KEYCODE_TAB:
                text = "\t";
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                text = "\u001B";
                break;
            // The arrows always send the ESC O form. The library's key listener sends ESC [ A and
            // the like unless the terminal has switched the cursor keys to application mode.
            case KeyEvent.KEYCODE_DPAD_UP:
                text = "\u001BOA";
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                text = "\u001BOB";
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                text = "\u001BOC";
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                text = "\u001BOD";
                break;
            default:
                int c = event.getUnicodeChar(event.getMetaState());
                if (c == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                text = String.valueOf((char) c);
                break;
        }
        sendText(text);
        return true;
    }

    /**
     * Hands typed text to the session. In control mode the first character becomes its control
     * character (Ctrl+V asks the listener to paste first) and the mode ends.
     */
    private void sendText(String text) {
        if (text.isEmpty()) {
            return;
        }
        if (controlKey) {
            char c = text.charAt(0);
            if ((c == 'v' || c == 'V') && listener != null && listener.onPaste()) {
                return;
            }
            if (c >= 'a' && c <= 'z') {
                c = (char) (c - 'a' + 1);
            } else if (c >= '@' && c <= '_') {
                c = (char) (c - '@');
            } else if (c == ' ') {
                c = 0;
            }
            text = c + text.substring(1);
            clearSpecialKeyStatus();
        }
        session.write(text);
    }
}
