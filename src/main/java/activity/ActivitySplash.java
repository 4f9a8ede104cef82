/*
 * Shows the splash layout, immediately starts ActivityMain and finishes, so pressing back on the
 * main screen never returns here.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mifors.akano.R;

import managers.ManagerNet;

/**
 * Starting activity.
 * Activity for display the layout when the user open the App
 */

public class ActivitySplash extends Activity {

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);
        ManagerNet.responseGetReference();

        Intent mainIntent = new Intent(this, ActivityMain.class);
        startActivity(mainIntent);
        finish();
    }
}
