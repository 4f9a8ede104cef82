/*
 * Runs the login screen through one activity: each button handler checks its fields, shows a
 * progress dialog and passes a request to ManagerNet together with one of the Handler fields. That
 * handler's handleMessage later closes the dialog and either moves to another panel, stores the
 * sign-in, or shows the server's error. The visible panel is held in currentState and is changed
 * only through changeState, which also asks for a captcha picture on the panels that need one. VK
 * and Facebook sign-ins return through onActivityResult and then use the same request and callback
 * as a password sign-in. Flags kept in ManagerShared carry a pending code step across restarts of
 * the screen.
 */
package activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mifors.akano.R;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import java.util.Arrays;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerProgressDialog;
import managers.ManagerShared;
import social.SocialAccessToken;
import utils.SharedKeys;

/**
 * Login screen, opened by ActivityMain for result (REQUEST_CODE_LOGIN). Extras, both optional:
 * "register" (boolean, open in registration mode) and "fragment" (the main-screen page to show
 * after a login). One activity switches between six panels through changeState: sign in,
 * registration, the registration code, forgot password, the new password and the help form.
 * Every sign-in (password, registration code, social network) ends in onLoginReply: parseLogin,
 * shared "usr_id", completeLoginUser, then RESULT_OK with "fragment" handed back. A registration
 * or a password recovery that waits for its code is kept in the waiting_* shared keys, so the
 * screen opens on that step again. Leaving by back from the sign-in panel cancels.
 */
public class ActivityLogin extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read only in onCreate, and only when no code step is pending in shared storage.
     */
    public static final String KEY_REGISTER = "register";
    /**
     * The same key reads the caller's extra and writes it back into the result in finishLoginOk,
     * so the caller gets its value under the name it sent.
     */
    public static final String KEY_FRAGMENT = "fragment";

    /**
     * Null when the caller gave no page; finishLoginOk then returns a result without that extra.
     */
    private String fragmentTag;
    /** One of "login", "register", "confirm", "remind", "newpass" or "help"; set by changeState. */
    private String currentState;

    /**
     * Holds the waiting flags and logins that choose the opening panel and fill the text of the
     * code panels.
     */
    private ManagerShared managerShared;
    private TextView toolbarTitle;
    /** Created on the first Facebook sign-in; onActivityResult passes results on to it. */
    private CallbackManager facebookCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must be set before the first changeState, because the confirm and newpass branches read
        // shared storage.
        managerShared = ManagerApplication.getInstance().getSharedManager();
        fragmentTag = getIntent().getStringExtra(KEY_FRAGMENT);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // Every button uses this activity as its listener and onClick tells them apart by view id,
        // so a new button needs an id here and a branch there.
        int[] buttons = {R.id.toolbar_img, R.id.btn_sign_in, R.id.btn_open_register, R.id.btn_open_remind,
                R.id.btn_open_help, R.id.btn_login_vk, R.id.btn_login_facebook, R.id.btn_register,
                R.id.btn_send_confirm, R.id.btn_resend, R.id.btn_send_remind, R.id.btn_send_newpass,
                R.id.btn_send_help};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        ((EditText) findViewById(R.id.input_login)).setText(ManagerApplication.getInstance().getLastUserAuthLogin());

        // A step that waits for a code wins over the mode asked for by the caller.
        if (managerShared.getValueBoolean(SharedKeys.USR_WAITING_CODE)) {
            // Example: after an earlier registration was accepted, USR_WAITING_CODE is set, so the
            // screen opens here even when the caller asked for registration.
            changeState("confirm");
        } else if (managerShared.getValueBoolean(SharedKeys.USR_WAITING_NEWPASS)) {
            changeState("newpass");
        } else if (getIntent().getBooleanExtra(KEY_REGISTER, false)) {
            changeState("register");
        } else {
            changeState("login");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the application already counts the user as signed in, the screen closes at once with
        // RESULT_OK. This also runs right after onCreate, so with a stored sign-in no panel is
        // ever used.
        if (ManagerApplication.getInstance().isAuthUser()) {
            finishLoginOk();
        }
    }

    /**
     * Returns to ActivityMain, which then shows the page named in "fragment" (when one was given)
     * and refreshes its header.
     */
    private void finishLoginOk() {
        // An Intent is returned even without a page, so the caller always gets non-null data on
        // success.
        Intent data = new Intent();
        if (fragmentTag != null) {
            data.putExtra(KEY_FRAGMENT, fragmentTag);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /** Shows one panel; the panels with a captcha load a new picture. */
    private void changeState(String state) {
        // Recorded first, so that onBackPressed knows whether a sub-panel is showing.
        currentState = state;
        // Afterwards at most one panel is visible. A string outside the six known states hides
        // every panel and leaves the title as it was.
        findViewById(R.id.login_main).setVisibility(state.equals("login") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_register).setVisibility(state.equals("register") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_confirm).setVisibility(state.equals("confirm") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_remind).setVisibility(state.equals("remind") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_newpass).setVisibility(state.equals("newpass") ? View.VISIBLE : View.GONE);
        findViewById(R.id.login_help).setVisibility(state.equals("help") ? View.VISIBLE : View.GONE);

        // A new random number goes with each captcha request, so every visit to register, remind
        // or help fetches a fresh picture. The other panels do not use it.
        String random = String.valueOf(ManagerApplication.getRandomLong());
        if (state.equals("login")) {
            toolbarTitle.setText(R.string.title_login);
        } else if (state.equals("register")) {
            toolbarTitle.setText(R.string.title_register);
            // The picture arrives later through CaptchaHandler, which puts it into
            // img_captcha_reg.
            ManagerNet.responseCaptchaReg(new CaptchaHandler(R.id.img_captcha_reg), random);
        } else if (state.equals("confirm")) {
            // The code panel names the login from shared storage, not from a form field, so the
            // text is still right after the screen is reopened.
            toolbarTitle.setText(R.string.login_title_confirm);
            ((TextView) findViewById(R.id.text_confirm_login)).setText(getString(R.string.login_code_sent,
                    managerShared.getValueString(SharedKeys.USR_WAITING_CODE_LOGIN)));
        } else if (state.equals("remind")) {
            toolbarTitle.setText(R.string.login_title_remind);
            ManagerNet.responseCaptchaRemind(new CaptchaHandler(R.id.img_captcha_remind), random);
        } else if (state.equals("newpass")) {
            toolbarTitle.setText(R.string.login_title_newpass);
            ((TextView) findViewById(R.id.text_newpass_login)).setText(getString(R.string.login_code_sent,
                    managerShared.getValueString(SharedKeys.USR_WAITING_NEWPASS_LOGIN)));
        } else if (state.equals("help")) {
            toolbarTitle.setText(R.string.login_title_help);
            ManagerNet.responseCaptchaHelp(new CaptchaHandler(R.id.img_captcha_help), random);
        }
    }

    /** Sub-panels go back to the sign-in panel; only there does back leave the screen. */
    @Override
    public void onBackPressed() {
        if (!currentState.equals("login")) {
            changeState("login");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.toolbar_img) {
            // The toolbar icon behaves like the back key, so it also steps back to the sign-in
            // panel before it leaves.
            onBackPressed();
        } else if (id == R.id.btn_open_register) {
            changeState("register");
        } else if (id == R.id.btn_open_remind) {
            changeState("remind");
        } else if (id == R.id.btn_open_help) {
            changeState("help");
        } else if (id == R.id.btn_sign_in) {
            signIn();
        } else if (id == R.id.btn_register) {
            register();
        } else if (id == R.id.btn_send_confirm) {
            // The code is sent with callbackLogin, so a correct code signs the user in at once,
            // without a separate sign-in step.
            String code = text(R.id.input_confirm_code);
            if (checkFilled(code) && ManagerApplication.getInstance().isConnectToInternet(true)) {
                ManagerProgressDialog.showProgressBar(this, R.string.login_progress, false);
                ManagerNet.responseConfirm(callbackLogin, code);
            }
        } else if (id == R.id.btn_resend) {
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                ManagerProgressDialog.showProgressBar(this, R.string.login_progress_sending, false);
                // Resend uses the login stored when the code step began, not any field on the
                // screen.
                ManagerNet.responseResend(callbackResend, managerShared.getValueString(SharedKeys.USR_WAITING_CODE_LOGIN));
            }
        } else if (id == R.id.btn_send_remind) {
            remind();
        } else if (id == R.id.btn_send_newpass) {
            newPassword();
        } else if (id == R.id.btn_send_help) {
            sendProblem();
        } else if (id == R.id.btn_login_vk) {
            // The VK SDK returns its result through onActivityResult, which passes it to
            // vkCallback.
            VKSdk.login(this);
        } else if (id == R.id.btn_login_facebook) {
            loginFacebook();
        }
    }

    private void signIn() {
        String login = text(R.id.input_login);
        String password = text(R.id.input_password);
        if (checkFilled(login, password) && ManagerApplication.getInstance().isConnectToInternet(true)) {
            // The login is stored before the request goes out, whatever the reply turns out to be.
            managerShared.putKeyString(SharedKeys.USR_AUTH_LAST_LOGIN, login);
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress, false);
            ManagerNet.responseLogin(callbackLogin, login, password);
        }
    }

    private void register() {
        String login = text(R.id.input_reg_login);
        String password = text(R.id.input_reg_password);
        // The checks short-circuit: checkPassword is not reached when a field is empty, and the
        // connection is checked only after both checks pass. Each failed check shows its own
        // toast.
        if (checkFilled(login, password) && checkPassword(password, text(R.id.input_reg_confirm))
                && ManagerApplication.getInstance().isConnectToInternet(true)) {
            // Clubable.individ: "0" a private person, "1" a company.
            String individ = ((RadioGroup) findViewById(R.id.radio_individ)).getCheckedRadioButtonId() == R.id.radio_company ? "1" : "0";
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress_sending, false);
            ManagerNet.responseReg(callbackRegister, login, password, individ);
        }
    }

    private void remind() {
        String login = text(R.id.input_remind_login);
        String captcha = text(R.id.input_captcha_remind);
        if (checkFilled(login, captcha) && ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress_sending, false);
            // ManagerNet.responseRemind takes the captcha before the login.
            ManagerNet.responseRemind(callbackRemind, captcha, login);
        }
    }

    private void newPassword() {
        String code = text(R.id.input_newpass_code);
        String password = text(R.id.input_newpass);
        // Uses the same checkPassword rules as registration, so both forms accept the same
        // passwords.
        if (checkFilled(code, password) && checkPassword(password, text(R.id.input_newpass_confirm))
                && ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress_sending, false);
            ManagerNet.responseNewPass(callbackNewPass, code, password);
        }
    }

    private void sendProblem() {
        String name = text(R.id.input_help_name);
        String email = text(R.id.input_help_email);
        String ask = text(R.id.input_help_text);
        String captcha = text(R.id.input_captcha_help);
        // Empty fields are checked before the email format, so an empty email gets the empty-field
        // toast and not the email toast.
        if (!checkFilled(name, email, ask, captcha)) {
            return;
        }
        if (!ManagerApplication.isValidEmail(email)) {
            ManagerApplication.getInstance().showToast(R.string.login_error_email);
        } else if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress_sending, false);
            ManagerNet.responseSendProblem(callbackSendProblem, name, email, ask, captcha);
        }
    }

    private void loginFacebook() {
        try {
            // The SDK is set up and the callback registered only once per activity instance. Later
            // taps reuse the same CallbackManager, so the callback is never registered twice.
            if (facebookCallbackManager == null) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                facebookCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken token = loginResult.getAccessToken();
                        // Profile can be null here. Name and picture are then sent as null and
                        // only the user id identifies the account.
                        Profile profile = Profile.getCurrentProfile();
                        loginSocial(new SocialAccessToken("fb", token.getUserId(),
                                profile != null ? profile.getName() : null,
                                profile != null ? profile.getProfilePictureUri(200, 200).toString() : null));
                    }

                    // A sign-in the user cancelled shows no message.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        error.printStackTrace();
                        ManagerApplication.getInstance().showToast(R.string.login_error_social);
                    }
                });
            }
            // Only the public profile is asked for. The SDK's reply reaches the callback above
            // through onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } catch (Exception e) {
            e.printStackTrace();
            ManagerApplication.getInstance().showToast(R.string.login_error_social);
        }
    }

    /** The social network's sign-in is done: the server signs in (or creates) its user. */
    private void loginSocial(SocialAccessToken token) {
        // Without a connection nothing is sent and no progress dialog is shown.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.login_progress, false);
            // Both networks reply through callbackLogin, so a social sign-in ends the same way as
            // a password sign-in.
            ManagerNet.responseOauth(callbackLogin, token);
        }
    }

    /**
     * Only the VK user id is passed on; name and picture stay null, unlike the Facebook path.
     */
    private VKCallback<VKAccessToken> vkCallback = new VKCallback<VKAccessToken>() {
        @Override
        public void onResult(VKAccessToken res) {
            loginSocial(new SocialAccessToken("vk", res.userId, null, null));
        }

        @Override
        public void onError(VKError error) {
            // A sign-in the user cancelled gives no toast; any other error does.
            if (error.errorCode != VKError.VK_CANCELED) {
                ManagerApplication.getInstance().showToast(R.string.login_error_social);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns true when the result belonged to VK. Only the other
        // results go to Facebook, and only after a Facebook sign-in has created the manager.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, vkCallback) && facebookCallbackManager != null) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A sign-in reply (api-auth, api-confirm, api-oauth). A user id from parseLogin signs the user
     * in; an unconfirmed registration ("locked") opens the code panel; any other reply shows the
     * server's error.
     */
    private Handler callbackLogin = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            // A reply with no body counts as user id 0, and 0 is treated as no sign-in.
            long usrId = msg.obj != null ? ManagerJSONParsing.parseLogin((byte[]) msg.obj, true) : 0;
            if (usrId != 0) {
                managerShared.putKeyLong(SharedKeys.USR_ID, usrId);
                // Removing the waiting keys means the next open of the screen no longer starts on
                // the code panel.
                managerShared.removeKey(SharedKeys.USR_WAITING_CODE);
                managerShared.removeKey(SharedKeys.USR_WAITING_CODE_LOGIN);
                managerShared.removeKey(SharedKeys.USR_WAITING_CODE_LOCKED);
                ManagerApplication.getInstance().completeLoginUser();
                finishLoginOk();
            } else if ("locked".equals(errcode(msg))) {
                managerShared.putKeyBoolean(SharedKeys.USR_WAITING_CODE, true);
                managerShared.putKeyBoolean(SharedKeys.USR_WAITING_CODE_LOCKED, true);
                // The login is read from the sign-in panel's field, whichever request produced
                // this reply.
                managerShared.putKeyString(SharedKeys.USR_WAITING_CODE_LOGIN, text(R.id.input_login));
                showError(msg);
                changeState("confirm");
            } else {
                showError(msg);
            }
        }
    };

    private Handler callbackRegister = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (ManagerJSONParsing.checkStatus(msg)) {
                managerShared.putKeyBoolean(SharedKeys.USR_WAITING_CODE, true);
                // Stored so that the confirm panel's text and Resend use the registered login,
                // even after the screen is reopened.
                managerShared.putKeyString(SharedKeys.USR_WAITING_CODE_LOGIN, text(R.id.input_reg_login));
                changeState("confirm");
            } else {
                showError(msg);
            }
        }
    };

    private Handler callbackResend = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (ManagerJSONParsing.checkStatus(msg)) {
                // On success the panel stays as it is; only a toast confirms that the code was
                // resent.
                ManagerApplication.getInstance().showToast(R.string.login_code_resent);
            } else {
                showError(msg);
            }
        }
    };

    private Handler callbackRemind = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (ManagerJSONParsing.checkStatus(msg)) {
                managerShared.putKeyBoolean(SharedKeys.USR_WAITING_NEWPASS, true);
                // Stored so the newpass panel's text names this login and callbackNewPass can put
                // it back into the sign-in field.
                managerShared.putKeyString(SharedKeys.USR_WAITING_NEWPASS_LOGIN, text(R.id.input_remind_login));
                changeState("newpass");
            } else {
                showError(msg);
            }
        }
    };

    private Handler callbackNewPass = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (ManagerJSONParsing.checkStatus(msg)) {
                ((EditText) findViewById(R.id.input_login)).setText(managerShared.getValueString(SharedKeys.USR_WAITING_NEWPASS_LOGIN));
                // Clearing both keys stops the screen from opening on the newpass panel next time.
                managerShared.removeKey(SharedKeys.USR_WAITING_NEWPASS);
                managerShared.removeKey(SharedKeys.USR_WAITING_NEWPASS_LOGIN);
                ManagerApplication.getInstance().showToast(R.string.login_newpass_saved);
                changeState("login");
            } else {
                showError(msg);
            }
        }
    };

    private Handler callbackSendProblem = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ManagerProgressDialog.dismiss();
            if (ManagerJSONParsing.checkStatus(msg)) {
                ManagerApplication.getInstance().showToast(R.string.login_help_sent);
                // The help form's fields are not cleared; they still hold their text if the panel
                // is opened again.
                changeState("login");
            } else {
                showError(msg);
            }
        }
    };

    /** Puts the captcha picture (the reply's bytes) into its ImageView. */
    private class CaptchaHandler extends Handler {
        /**
         * Each handler is tied to the ImageView it fills, so the three captcha panels share this
         * class.
         */
        private final int imageId;

        CaptchaHandler(int imageId) {
            this.imageId = imageId;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null body leaves the previous picture in place.
            if (msg.obj != null) {
                byte[] data = (byte[]) msg.obj;
                // decodeByteArray returns null for bytes that are not an image, and setting a null
                // bitmap clears the view.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ((ImageView) findViewById(imageId)).setImageBitmap(bitmap);
            }
        }
    }

    private String text(int id) {
        // The text is trimmed, so a field holding only spaces counts as empty in checkFilled.
        return ((TextView) findViewById(id)).getText().toString().trim();
    }

    /** Every value must be non-empty; otherwise a toast and nothing is sent. */
    private boolean checkFilled(String... values) {
        // Stops at the first empty value, so each attempt shows at most one toast. Called with no
        // arguments, it returns true.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                ManagerApplication.getInstance().showToast(R.string.login_error_empty);
                return false;
            }
        }
        return true;
    }

    /** The profile's password rules: 6..20 characters and the same text repeated. */
    static boolean checkPassword(String password, String confirm) {
        // Length is checked before equality. Example: a 5-character password gets the minimum
        // toast, a 21-character one gets the maximum toast, and an 8-character one that differs
        // from confirm gets the mismatch toast.
        if (password.length() < 6) {
            ManagerApplication.getInstance().showToast(R.string.message_login_error_pass_length_min_6);
        } else if (password.length() > 20) {
            ManagerApplication.getInstance().showToast(R.string.message_login_error_pass_length_max_20);
        } else if (!password.equals(confirm)) {
            ManagerApplication.getInstance().showToast(R.string.message_login_error_pass_do_not_match);
        } else {
            return true;
        }
        return false;
    }

    /** The top-level "errcode" of an error reply, or "". */
    private static String errcode(Message msg) {
        try {
            // A null obj makes the String constructor throw; that is caught below and gives "".
            // The bytes are decoded with the platform's default charset.
            return new JSONObject(new String((byte[]) msg.obj)).optString("errcode");
        } catch (Exception e) {
            return "";
        }
    }

    /** The server's "message" (else its "errcode"); no reply at all gives a generic toast. */
    private void showError(Message msg) {
        String error = "";
        if (msg.obj != null) {
            try {
                JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                // When "message" is missing the fallback "errcode" is used, and when both are
                // missing the result is "".
                error = obj.optString("message", obj.optString("errcode"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty message, an unparsable body and a missing body all end in the no-reply toast.
        if (TextUtils.isEmpty(error)) {
            ManagerApplication.getInstance().showToast(R.string.login_error_no_reply);
        } else {
            ManagerApplication.getInstance().showToast(error);
        }
    }
}
