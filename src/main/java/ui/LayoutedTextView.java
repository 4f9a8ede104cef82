/*
 * Lets one registered listener hear about every layout pass, after the text layout is finished, so
 * callers can read values such as the line count.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports each finished layout pass to its listener, when the line count is
 * known.
 */
public class LayoutedTextView extends TextView {

    private OnLayoutListener onLayoutListener;

    public LayoutedTextView(Context context) {
        super(context);
    }

    public LayoutedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
        this.onLayoutListener = onLayoutListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The super call runs first so the listener sees the new layout. Calling it earlier would
        // report the previous line count.
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayouted(this);
        }
    }

    public interface OnLayoutListener {
        void onLayouted(TextView view);
    }
}
