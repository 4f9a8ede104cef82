package activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mifors.akano.R;

import managers.ManagerApplication;

/**
 * Login screen, opened by ActivityMain for result (REQUEST_CODE_LOGIN). Extras, both optional:
 * "register" (boolean, open in registration mode) and "fragment" (the main-screen page to show
 * after a login). For now it holds only its title and the back button: the sign-in and
 * registration forms are still to come. When a user is logged in it finishes with RESULT_OK and
 * hands "fragment" back; leaving by back cancels.
 */
public class ActivityLogin extends AppCompatActivity {

    public static final String KEY_REGISTER = "register";
    public static final String KEY_FRAGMENT = "fragment";

    private String fragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        boolean isRegister = getIntent().getBooleanExtra(KEY_REGISTER, false);
        fragmentTag = getIntent().getStringExtra(KEY_FRAGMENT);

        ((TextView) findViewById(R.id.toolbar_title)).setText(isRegister ? R.string.title_register : R.string.title_login);
        findViewById(R.id.toolbar_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ManagerApplication.getInstance().isAuthUser()) {
            finishLoginOk();
        }
    }

    /**
     * Returns to ActivityMain, which then shows the page named in "fragment" (when one was given)
     * and refreshes its header.
     */
    private void finishLoginOk() {
        Intent data = new Intent();
        if (fragmentTag != null) {
            data.putExtra(KEY_FRAGMENT, fragmentTag);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
