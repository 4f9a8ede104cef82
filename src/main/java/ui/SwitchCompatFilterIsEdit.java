package ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Filter switch that knows whether its value is in force. It counts as edited once the user has
 * switched it, or when it is set checked from code, as when a saved value is restored. Setting it
 * unchecked from code, as a reset does, clears the flag.
 */
public class SwitchCompatFilterIsEdit extends SwitchCompat {

    // No initializer: the super constructor may already call setChecked.
    private boolean edit;
    private boolean isTouching;

    public SwitchCompatFilterIsEdit(Context context) {
        super(context);
    }

    public SwitchCompatFilterIsEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchCompatFilterIsEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag of the thumb ends in setChecked, not toggle, so touches are marked here.
        isTouching = true;
        try {
            return super.onTouchEvent(ev);
        } finally {
            isTouching = false;
        }
    }

    @Override
    public void toggle() {
        super.toggle();
        edit = true;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        edit = isTouching || checked;
    }

    public boolean isEdit() {
        return edit;
    }
}
