package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mifors.akano.R;

/**
 * Online marker drawn over an avatar: a green dot when the user is on the site, a red one when not.
 */
public class AvatarIndicator extends ImageView {

    public AvatarIndicator(Context context) {
        super(context);
    }

    public AvatarIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void checkIndicator(boolean isOnline) {
        setImageResource(isOnline ? R.drawable.shape_circle_green : R.drawable.shape_circle_red);
    }
}
