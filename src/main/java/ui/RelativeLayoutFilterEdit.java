/*
 * A RelativeLayout base class that adds a single edit flag, false until setEdit is called;
 * ItemSelectRegionDialog extends it and reads the flag through isEdit.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutFilterEdit extends RelativeLayout {
    /**
     * Package-private, so subclasses in package ui can also read the field directly instead of
     * through isEdit.
     */
    boolean edit = false;

    public RelativeLayoutFilterEdit(Context context) {
        super(context);
    }

    public RelativeLayoutFilterEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutFilterEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }
}
