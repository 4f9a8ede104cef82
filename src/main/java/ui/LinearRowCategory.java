/*
 * A LinearLayout row in a category tree that carries state set and read by outside code: open or
 * closed, whether it has children, its position, depth level, category id and an add flag. The
 * only behaviour beyond plain getters and setters is tinting the header grey according to depth.
 */
package ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mifors.akano.R;

public class LinearRowCategory extends LinearLayout {
    private boolean hasChild;
    private boolean isOpen;
    private int numberPosition;
    /**
     * isAdd is set to false explicitly; the other fields also start at false or 0 by Java
     * defaults.
     */
    private boolean isAdd = false;
    private int level;
    private long categoryId;

    public LinearRowCategory(Context context) {
        super(context);
    }

    public LinearRowCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearRowCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * open, close and setIsOpen all write the same isOpen flag.
     */
    public void open() {
        isOpen = true;
    }

    public void close() {
        isOpen = false;
    }

    // Deeper levels get a darker grey header
    public void setRowBackgroundColor(int level) {
        // Level 2 gives darkness 24 and rgb(231, 231, 231), and level 0 stays white; components
        // stay within 0..255 only up to level 21 (255 - 21 * 12 = 3).
        int darkness = level * 12;
        // container_header must be present among this row's children, or findViewById returns null
        // and this call throws.
        findViewById(R.id.container_header).setBackgroundColor(Color.rgb(255 - darkness, 255 - darkness, 255 - darkness));
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public int getNumberPosition() {
        return numberPosition;
    }

    public void setNumberPosition(int numberPosition) {
        this.numberPosition = numberPosition;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean gotChildren) {
        hasChild = gotChildren;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setIsAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
