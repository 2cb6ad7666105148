/*
 * Shows a running log in a TextView, where each message becomes one line in one of four fixed
 * colours. The public methods e, w, i and s differ only in the colour they pass to appendLine.
 * appendLine builds the coloured line and appends it after the existing text.
 */
package com.melnevel.filemanagerserver;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The log on screen: one line a message, coloured by its kind, scrolling when it outgrows the view.
 */
public class LogView3 extends TextView
{
    private static final int COLOR_ERROR = 0xFFC62828;
    private static final int COLOR_WARNING = 0xFFE65100;
    private static final int COLOR_INFO = 0xFF212121;
    private static final int COLOR_SUCCESS = 0xFF2E7D32;

    public LogView3(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Without a movement method a TextView does not scroll its own text, so lines past the
        // view's height would be unreachable.
        setMovementMethod(new ScrollingMovementMethod());
    }

    public void e(String message)
    {
        appendLine(message, COLOR_ERROR);
    }

    public void w(String message)
    {
        appendLine(message, COLOR_WARNING);
    }

    public void i(String message)
    {
        appendLine(message, COLOR_INFO);
    }

    public void s(String message)
    {
        appendLine(message, COLOR_SUCCESS);
    }

    private void appendLine(String message, int color)
    {
        // String.valueOf turns a null message into "null", so e(null) logs "null\n" instead of
        // throwing.
        SpannableString line = new SpannableString(String.valueOf(message) + "\n");
        // The span also covers the newline, and EXCLUSIVE_EXCLUSIVE keeps text appended later from
        // taking on this colour.
        line.setSpan(new ForegroundColorSpan(color), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(line);
    }
}
