/*
 * A TextView that shows one of two string resources for a user's online state, picked by
 * checkIndicator; the three constructors only pass through, so it can be built in code or inflated
 * from XML.
 */
package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mifors.akano.R;

/**
 * Text twin of AvatarIndicator: says whether the user is online or offline.
 */
public class AvatarIndicatorText extends TextView {

    public AvatarIndicatorText(Context context) {
        super(context);
    }

    public AvatarIndicatorText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarIndicatorText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call replaces the whole text, so any text set before is lost.
     */
    public void checkIndicator(boolean isOnline) {
        setText(isOnline ? R.string.title_online : R.string.title_offline);
    }
}
