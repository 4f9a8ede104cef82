/*
 * A TextView that, when inflated with XML attributes, loads an OTF font through FontCache and
 * replaces its text with a single fixed character. Only the constructors that take an AttributeSet
 * call setCustomFont; the context-only constructor changes neither the font nor the text.
 */
package ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRuble extends TextView {
    public TextViewRuble(Context context) {
        super(context);
    }

    public TextViewRuble(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewRuble(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * attrs is not read; when FontCache throws, this returns false and leaves the default typeface
     * and text in place.
     */
    public boolean setCustomFont(Context ctx, AttributeSet attrs) {
        Typeface tf;

        try {
            tf = FontCache.get("fonts/RUBSN.otf", ctx);
        } catch (Exception e) {
            return false;
        }

        this.setTypeface(tf);
        // Runs after the super constructor has applied the XML, so any text given there is
        // replaced by this fixed character.
        this.setText("Р");

        return true;
    }
}
