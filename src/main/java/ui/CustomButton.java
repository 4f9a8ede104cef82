package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that remembers the list position of the row it belongs to.
 */
public class CustomButton extends Button {

    private int position;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
