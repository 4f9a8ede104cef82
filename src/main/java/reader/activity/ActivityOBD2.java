package reader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.mifors.akano.R;

/**
 * Car diagnostics (OBD2) reader screen, opened from the profile. No reader device is supported
 * yet, so the screen only says that no reader is connected.
 */
public class ActivityOBD2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd2);
        ((TextView) findViewById(R.id.title_obd2_status)).setText(R.string.message_obd2_not_connected);
    }
}
