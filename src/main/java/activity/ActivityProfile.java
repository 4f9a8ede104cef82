/*
 * Shows the signed-in user's profile and lets the user edit it, change the password, confirm the
 * phone number, view or attach a payment card and pick a new avatar from the camera or gallery.
 * One activity switches between six panels through changeState, and currentState steers the back
 * button. Network calls go through ManagerNet and return to Handler callbacks. Each callback
 * parses the raw response bytes, dismisses the shared progress dialog, then updates the user, the
 * panels or the activity result. The user is reloaded by id through initUser after each successful
 * load or save. Avatar picking runs permission checks, a chooser dialog and an external picker,
 * then onActivityResult shrinks the image into a cache file that saveProfile sends.
 */
package activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.PersistentCookieStore;
import com.mifors.akano.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.cookie.Cookie;

import fragments.FragmentDialogNewAd;

import interfaces.InterfaceDialogClick;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerFile;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerShared;

import model.Clubable;
import model.PayingProvider;
import model.PayingService;

import org.json.JSONObject;

import reader.activity.ActivityOBD2;

import utils.BitmapTransformResizeOutOfMemory;
import utils.ReciverCoonnectNetwork;
import utils.SharedKeys;

/**
 * Activity for display user profile, update and settings
 */

public class ActivityProfile extends AppCompatActivity implements View.OnClickListener, Observer, InterfaceDialogClick {

    /**
     * Gallery and camera codes are passed to startActivityForResult and matched in
     * onActivityResult. The three permission codes are passed to requestPermissions, and
     * onRequestPermissionsResult switches on them.
     */
    private final int REQUEST_CODE_GALLERY = 301;
    private final int REQUEST_CODE_CAMERA = 302;
    private final int REQUEST_CODE_ASK_PERMISSIONS_CAMERA = 123;
    private final int REQUEST_CODE_ASK_PERMISSIONS_GALLERY = 125;
    private final int REQUEST_PERMISSIONS = 200;
    private static final String KEY_OUTPUT_FILE_URI = "output_file_uri";

    /**
     * Id of the signed-in user as read from ManagerShared under "usr_id"; initUser treats 0 as no
     * user and does nothing.
     */
    private Long userId;
    /**
     * Record found by Clubable.find in initUser; stays null until a lookup succeeds, and later
     * callbacks read it without a null check.
     */
    private Clubable user;
    /**
     * Set to "phone" just before the confirmation request; sent with the entered code and read
     * again in callbackProfileConfirmEmailPhone.
     */
    private String confirmWhat;

    private TextView nameTitle;
    private TextView individTitle;
    private TextInputEditText inputPassword;
    private TextInputEditText inputConfirm;

    private TextView toolbarTitle;
    /**
     * One of "profile", "settings", "paying", "newpass", "confirm" or "web"; written only by
     * changeState and read by onBackPressed.
     */
    private String currentState;
    private SwitchCompat feedbackPhone;
    private SwitchCompat feedbackEmail;
    private EditText inputMobile, inputEmail, inputName;
    private TextView regdate;
    /**
     * File URI the camera app is told to write to; onActivityResult uses it when the result
     * carries no data URI.
     */
    private Uri outputFileUri;
    /**
     * Side length of the square preview for a newly picked avatar: ceil(sqrt(320 * 480)) =
     * ceil(391.92) = 392 pixels.
     */
    private int size;

    private CircleButton btnSaveProfile;
    private ImageView btnBack, profileAvatar, profileBackground, greenDot, settingsAvatar;
    private TextView btnLogout;
    private View btnAddPaying;
    private View btnSettings, btnPaying, btnNewPass, btnSendNewPass, btnConfirmMobile, btnSendConfirmCode;
    private View btnAvatar;
    private View btnChangePaying;

    /**
     * Flat list of every service from every provider, in the same order as the titles shown in the
     * chooser dialog, so a dialog position indexes straight into it.
     */
    private ArrayList<PayingService> services;
    private WebView webView;

    private ManagerShared managerShared;
    private ProgressDialog progressDialog;

    /**
     * Stays null until a picture is picked; then points at the shrunken JPEG in the cache dir and
     * is handed to the save request.
     */
    private Uri changedAvatarUri;
    /**
     * Stored phone number with spaces, parentheses and dashes removed, used both to fill the
     * mobile field and to compare against what the user types.
     */
    private String phone;
    /**
     * Mirrors user.isConfirmPhone(); set to true locally once a phone confirmation succeeds, which
     * also stops the phone watcher from toggling the confirm button.
     */
    private boolean confirmedPhone;

    /**
     * Card number and expiry from the last successful card request; updateCard reads both and
     * expects them non-null.
     */
    private String cardNumber;
    private String cardExpired;

    /**
     * Boolean intent extra key; when true the activity opens on the settings panel instead of the
     * main profile panel.
     */
    public static final String MODE_SETTINGS = "showSettings";


    /**
     * Wires every view and listener, fills the form from the cached user, then requests a fresh
     * profile from the server. The panel shown at the end depends on the intent extra and a stored
     * flag.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        size = (int) Math.ceil(Math.sqrt(320 * 480));


        // Crash reporting setup and the screen-view event are wrapped so a failure there is only
        // printed and never stops the screen from opening.
        try {
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityProfile"));
        } catch (Exception e){
            e.printStackTrace();
        }

        // A single dialog is shared by every request; each callback that follows a show()
        // dismisses it.
        progressDialog = new ProgressDialog(this);

        managerShared = ManagerApplication.getInstance().getSharedManager();

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        btnBack = (ImageView) findViewById(R.id.toolbar_img);
        btnBack.setOnClickListener(this);

        btnLogout = (TextView) findViewById(R.id.toolbar_logout);
        btnLogout.setOnClickListener(this);

        btnSaveProfile = (CircleButton) findViewById(R.id.btn_save_profile);
        btnSaveProfile.setOnClickListener(this);

        profileBackground = (ImageView) findViewById(R.id.img_background);

        profileAvatar = (ImageView) findViewById(R.id.img_profile_avatar);
        greenDot = (ImageView) findViewById(R.id.img_green_dot);
        settingsAvatar = (ImageView) findViewById(R.id.img_settings_avatar);

        btnSettings = findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);

        btnPaying = findViewById(R.id.btn_paying);
        btnPaying.setOnClickListener(this);

        btnNewPass = findViewById(R.id.btn_newpass);
        btnNewPass.setOnClickListener(this);

        btnSendNewPass = findViewById(R.id.btn_send_newpass);
        btnSendNewPass.setOnClickListener(this);

        btnAvatar = findViewById(R.id.btn_avatar);
        btnAvatar.setOnClickListener(this);

        btnConfirmMobile = findViewById(R.id.btn_confirm_mobile);
        btnConfirmMobile.setOnClickListener(this);

        btnSendConfirmCode = findViewById(R.id.btn_send_confirm_code);
        btnSendConfirmCode.setOnClickListener(this);

        btnAddPaying = findViewById(R.id.btn_add_paying);
        btnAddPaying.setOnClickListener(this);

        btnChangePaying = findViewById(R.id.item_paying_change);
        btnChangePaying.setOnClickListener(this);

        inputName = (EditText) findViewById(R.id.input_name);
        inputEmail = (EditText) findViewById(R.id.input_email);
        inputMobile = (EditText) findViewById(R.id.input_mobile);

        nameTitle = (TextView) findViewById(R.id.name_title);
        individTitle = (TextView) findViewById(R.id.individ_title);
        regdate = (TextView) findViewById(R.id.regdate);
        feedbackPhone = (SwitchCompat) findViewById(R.id.check_box_mobile);
        feedbackEmail = (SwitchCompat) findViewById(R.id.check_box_email);

        // Shows the confirm-phone button only while the field matches the stored phone and has
        // more than 9 characters. Any edit away from the stored number hides it until the number
        // is saved.
        TextWatcher phoneWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the phone is confirmed this watcher leaves the button alone, so
                // updateConfirmViews keeps it hidden.
                if (!confirmedPhone) {
                    String newNumber = ((EditText) findViewById(R.id.input_mobile)).getText().toString();
                    if (newNumber.equals(phone) && newNumber.length() > 9) {
                        findViewById(R.id.btn_confirm_mobile).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_confirm_mobile).setVisibility(View.GONE);
                    }
                }
            }
        };

        inputMobile.addTextChangedListener(phoneWatcher);

        inputPassword = (TextInputEditText) findViewById(R.id.input_password);
        inputConfirm = (TextInputEditText) findViewById(R.id.input_confirm);

        // Shared by both password fields: any edit clears the error state on both layouts, so an
        // old error never lingers after the user starts retyping.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ((TextInputLayout) findViewById(R.id.input_password_layout)).setErrorEnabled(false);
                ((TextInputLayout) findViewById(R.id.input_password_layout)).setError(null);
                ((TextInputLayout) findViewById(R.id.input_confirm_layout)).setErrorEnabled(false);
                ((TextInputLayout) findViewById(R.id.input_confirm_layout)).setError(null);
            }
        };

        inputPassword.addTextChangedListener(textWatcher);
        inputConfirm.addTextChangedListener(textWatcher);

        // The cached user is shown first without images or cache invalidation; callbackViewProfile
        // later reloads it with images once the server answers.
        userId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.USR_ID);

        initUser(userId, false);

        // Prepares a camera target up front so outputFileUri is never null in onActivityResult.
        // askForMediaCamera replaces it with a new unique name before each capture, and a
        // screen rebuilt while the camera was open takes back the target of that capture.
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        root.mkdirs();
        String fname = ManagerFile.getUniqueFilename(".jpg");
        File imageFile = new File(root, fname);
        outputFileUri = Uri.fromFile(imageFile);
        if (savedInstanceState != null && savedInstanceState.getParcelable(KEY_OUTPUT_FILE_URI) != null) {
            outputFileUri = savedInstanceState.getParcelable(KEY_OUTPUT_FILE_URI);
        }

        // The states are applied in order and the last one wins: profile by default, settings if
        // the extra asks for it, and confirm if a code is still awaited.
        changeState("profile");

        Intent intent = getIntent();
        if (intent != null) {
            boolean showSettings = intent.getBooleanExtra(MODE_SETTINGS, false);
            if (showSettings) {
                changeState("settings");
            }
        }


        // When the stored "waiting_code_locked" flag is true, the screen reopens on the code entry
        // panel so the user can finish a confirmation already started.
        boolean waitingCode = managerShared.getValueBoolean(SharedKeys.USR_WAITING_CODE_LOCKED);
        if (waitingCode) {
            managerShared.putKeyBoolean(SharedKeys.USR_WAITING_CODE_LOCKED, true);
            changeState("confirm");
        }

        // Loads the latest profile from the server; a NoClassDefFoundError thrown while starting
        // the request is printed and the cached data stays on screen.
        try {
            ManagerNet.responseViewProfile(callbackViewProfile);
        } catch (NoClassDefFoundError e){
            e.printStackTrace();
        }

        // The car-reader button opens ActivityOBD2 with a plain intent and no extras.
        findViewById(R.id.btn_obd_car).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityObd();
            }
        });

    }

    private void startActivityObd() {
        Intent intent = new Intent(this, ActivityOBD2.class);
        startActivity(intent);
    }

    /**
     * Handles the password change reply. Success needs a JSON "status" of "ok" in any case or
     * padding. Otherwise the error code comes from the first entry of "errors_list". Bad or
     * missing bytes count as failure with an empty code.
     */
    private Handler callbackProfileNewPass = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete NewPass Post");
            progressDialog.dismiss();

            boolean ok = false;
            String errcode = "";
            if (msg.obj != null) {
                try {

                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    // getString throws when "status" is missing; the catch below turns that into a
                    // failure with an empty error code.
                    if (obj.getString("status").toLowerCase().trim().equals("ok")) {
                        ok = true;
                    } else {
                        errcode = obj.getJSONArray("errors_list").getJSONObject(0).getString("err_code").toLowerCase().trim();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On success the user returns to the main profile panel; on failure the panel stays
            // open so the password can be retyped.
            if (ok) {
                Toast.makeText(getApplicationContext(), "Пароль изменен", Toast.LENGTH_SHORT).show();
                changeState("profile");
            } else {
                errorProfileNewPass(errcode);
            }
            super.handleMessage(msg);
        }
    };

    private void errorProfileNewPass(String errcode) {
        Toast.makeText(getApplicationContext(), "Ошибка смены пароля " + errcode, Toast.LENGTH_SHORT).show();

    }

    /**
     * Handles the reply to the request to send a confirmation code. Success opens the code entry
     * panel. On failure the code is read from a top-level "errcode" key, unlike the list format
     * used for password errors.
     */
    private Handler callbackProfileAskConfirm = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete Confirm Post");
            progressDialog.dismiss();

            boolean ok = false;
            String errcode = "";
            if (msg.obj != null) {
                try {

                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.getString("status").toLowerCase().trim().equals("ok")) {
                        ok = true;
                    } else {
                        errcode = obj.getString("errcode").toLowerCase().trim();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (ok) {
                changeState("confirm");
            } else {
                errorConfirm(errcode);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles the reply after the entered code is sent. Success marks the phone confirmed unless
     * confirmWhat is "email", refreshes the confirm views and returns to settings.
     */
    private Handler callbackProfileConfirmEmailPhone = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete Confirm Post");
            progressDialog.dismiss();

            boolean ok = false;
            String errcode = "";
            if (msg.obj != null) {
                try {

                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.getString("status").toLowerCase().trim().equals("ok")) {
                        ok = true;
                    } else {
                        errcode = obj.getString("errcode").toLowerCase().trim();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (ok) {
                // Any value other than "email" counts as a phone confirmation, so only the "phone"
                // path set in onClick updates the user.
                if (!confirmWhat.equals("email")) {
                    confirmedPhone = true;
                    user.setConfirmPhone(true);
                    Toast.makeText(getApplicationContext(), "Телефон подтвержден", Toast.LENGTH_SHORT).show();
                }
                // Runs for both kinds so the label and button match confirmedPhone before the
                // settings panel is shown again.
                updateConfirmViews();
                changeState("settings");
            } else {
                errorConfirm(errcode);
            }
            super.handleMessage(msg);
        }
    };

    private void errorConfirm(String errcode) {
        Toast.makeText(getApplicationContext(), "Ошибка подтверждения " + errcode, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the profile save reply. ManagerJSONParsing.parseLogin with true turns the bytes into
     * a user id, and a nonzero id counts as success. The id is stored, the user is reloaded with
     * images, the main panel is shown and the caller gets an "update" result.
     */
    private Handler callbackProfileSave = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete Save Post");
            progressDialog.dismiss();

            String errcode = "";
            // Local id shadows the field: the saved id goes to ManagerShared and initUser, while
            // the userId field keeps the value read in onCreate.
            long userId = 0;
            if (msg.obj != null) {
                userId = ManagerJSONParsing.parseLogin((byte[]) msg.obj, true);
            }

            if (userId != 0) {
                managerShared.putKeyLong(SharedKeys.USR_ID, userId);

                Toast.makeText(getApplicationContext(), "Профиль сохранен", Toast.LENGTH_SHORT).show();

                // Reloads the user with withImages true, so the avatar cache entry is dropped and
                // the new picture is fetched instead of an old copy.
                initUser(userId, true);

                changeState("profile");

                // RESULT_OK with "update" true tells the starting activity the profile changed;
                // setResult only records it and the screen stays open.
                Intent intent = new Intent();
                intent.putExtra("update", true);
                setResult(RESULT_OK, intent);

                Picasso.with(getApplicationContext()).invalidate(user.getUrlAvatar());

            } else {
                errorSave(errcode);
            }
            super.handleMessage(msg);
        }
    };

    private void errorSave(String errcode) {
        Toast.makeText(getApplicationContext(), "Ошибка сохранения", Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the initial profile load. It works like the save callback, but with parseLogin's
     * flag false, no toast and no panel change. No progress dialog is dismissed because onCreate
     * never shows one for this request.
     */
    private Handler callbackViewProfile = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete View Post");

            long userId = 0;
            if (msg.obj != null) {
                userId = ManagerJSONParsing.parseLogin((byte[]) msg.obj, false);
            }

            if (userId != 0) {
                managerShared.putKeyLong(SharedKeys.USR_ID, userId);

                initUser(userId, true);

                Intent intent = new Intent();
                intent.putExtra("update", true);
                setResult(RESULT_OK, intent);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Decides whether a picked image came from the camera or the gallery. It decodes a reduced
     * bitmap, writes a shrunken copy for upload and shows a 392-pixel preview in the settings
     * avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        boolean fromCamera;
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_GALLERY || requestCode == REQUEST_CODE_CAMERA) {
                // A camera told to write to EXTRA_OUTPUT may return no intent or no data URI, so a
                // missing URI is taken to mean the photo is at outputFileUri.
                if (intent == null || intent.getData() == null) {
                    fromCamera = true;
                } else {
                    String action = intent.getAction();
                    // A data URI with no action counts as a gallery pick; an ACTION_IMAGE_CAPTURE
                    // action counts as camera, and any other action as gallery.
                    if (action == null) {
                        fromCamera = false;
                    } else {
                        fromCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri;
                if (fromCamera) {
                    selectedImageUri = outputFileUri;
                } else {
                    selectedImageUri = intent.getData();
                }
                Log.e("TAG", "URI: " + selectedImageUri);

                Bitmap bitmap = getThumbnail(selectedImageUri);

                // getThumbnail returns null for unreadable input, and then nothing changes:
                // changedAvatarUri keeps its old value and the preview stays.
                if (bitmap != null) {
                    changedAvatarUri = getImageUri(bitmap);
                    // Invalidating first makes Picasso decode the new file even when the same URI
                    // was loaded before, as with a camera file at the same path.
                    Picasso.with(this).invalidate(selectedImageUri);
                    Picasso.with(this).load(selectedImageUri)
                            .transform(new BitmapTransformResizeOutOfMemory(320, 480))
                            .resize(size, size)
                            .into((ImageView) findViewById(R.id.img_settings_avatar));
                }
            }
        }
    }

    /**
     * Observer callback from the network observable; data is expected to be a Boolean online flag
     * and a null value is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data != null) {
            boolean isOnline = (boolean) data;
            updateGreenDot(isOnline);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_OUTPUT_FILE_URI, outputFileUri);
    }

    /**
     * Sets the dot from the current connection at once, then follows changes while the screen is
     * visible; onStop removes the observer so it never outlives the visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        boolean isOnline = ManagerApplication.getInstance().isConnectToInternet(false);
        updateGreenDot(isOnline);
        ReciverCoonnectNetwork.NetworkObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReciverCoonnectNetwork.NetworkObservable.getInstance().deleteObserver(this);
    }

    /**
     * Green drawable when online, red when offline.
     */
    private void updateGreenDot(boolean isOnline) {
        if (isOnline) {
            greenDot.setImageResource(R.drawable.shape_circle_green);
        } else {
            greenDot.setImageResource(R.drawable.shape_circle_red);
        }
    }

    /**
     * Reads the user by id and fills every field, switch, title, rating and avatar from it. With
     * withImages true the avatar is forced fresh from the network, and with false Picasso may use
     * its cache.
     */
    private void initUser(long userId, boolean withImages) {
        if (userId != 0) {
            user = Clubable.find(Clubable.class, userId);

            if (user != null) {
                // Example: a stored "+7 (900) 000-00-00" becomes "+79000000000". getPhone() must
                // be non-null here or replace throws.
                phone = user.getPhone().replace(" ", "").replace("(", "").replace(")", "").replace("-", "");
                feedbackPhone.setChecked(user.isFeedbackPhone());
                feedbackEmail.setChecked(user.isFeedbackEmail());

                // Formats with one decimal and an English dot separator, e.g. 4.56 becomes "4.6".
                // A rating of 0 or less hides the rating block and shows the verified label
                // instead.
                if (user.getRating() > 0) {
                    String rating = String.format(Locale.ENGLISH, "%.1f", user.getRating());
                    ((TextView) findViewById(R.id.rating)).setText(rating);
                } else {
                    findViewById(R.id.container_raiting).setVisibility(View.GONE);
                    findViewById(R.id.seller_verified).setVisibility(View.VISIBLE);
                }
                inputName.setText(user.getFname());
                nameTitle.setText(user.getFname());
                inputEmail.setText(user.getEmail());
                inputMobile.setText(phone);
                // Forces the field to begin with "+7": any text without that prefix is replaced by
                // "+7" and the cursor moves to the end. The replacement itself starts with "+7",
                // so the nested callback it triggers stops there. A new watcher is attached on
                // every initUser call.
                inputMobile.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!s.toString().startsWith("+7")) {
                            inputMobile.setText("+7");
                            Selection.setSelection(inputMobile.getText(), inputMobile.getText().length());
                        }
                    }
                });
                regdate.setText(user.getRegdate());
                // An individ value of 0 shows the private-person label; any other value shows the
                // company label.
                if (user.getIndivid() == 0) {
                    individTitle.setText(getResources().getString(R.string.profile_private));
                } else {
                    individTitle.setText(getResources().getString(R.string.profile_company));
                }

                // Forced path: the URL is dropped from Picasso's cache and loads skip the memory
                // cache. The same image feeds a blurred background (radius 60) and two avatars
                // downscaled to fit 1024 x 768.
                if (withImages && !TextUtils.isEmpty(user.getUrlAvatar())) {

                    Picasso.with(this)
                            .invalidate(user.getUrlAvatar());

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.nav_header_background)
                            .error(R.drawable.nav_header_background)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .transform(new BlurTransformation(this, 60))
                            .into(profileBackground);

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .transform(new BitmapTransformResizeOutOfMemory(1024, 768))
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(profileAvatar);

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .transform(new BitmapTransformResizeOutOfMemory(1024, 768))
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(settingsAvatar);


                } else if (!TextUtils.isEmpty(user.getUrlAvatar())) {

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.nav_header_background)
                            .error(R.drawable.nav_header_background)
                            .transform(new BlurTransformation(this, 60))
                            .into(profileBackground);

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .into(profileAvatar);

                    Picasso.with(this).load(user.getUrlAvatar())
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .into(settingsAvatar);

                }

                // updateConfirmViews sets the confirm button from confirmedPhone, but the block
                // right after overrides its visibility by whether a phone is stored at all.
                confirmedPhone = user.isConfirmPhone();
                updateConfirmViews();

                if (TextUtils.isEmpty(phone)) {
                    findViewById(R.id.btn_confirm_mobile).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.btn_confirm_mobile).setVisibility(View.VISIBLE);
                }

            }

        }
    }

    /**
     * Confirmed: hide the confirm button and show the confirmed label. Not confirmed: show the
     * button and the not-confirmed label.
     */
    private void updateConfirmViews() {
        if (confirmedPhone) {
            btnConfirmMobile.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.mobile_confirmed)).setText(getResources().getString(R.string.profile_confirmed));
        } else {
            btnConfirmMobile.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.mobile_confirmed)).setText(getResources().getString(R.string.profile_not_confirmed));
        }
    }

    /**
     * Hides all six panels and the logout link, and resets the back icon, then shows only the
     * requested panel with its title. Only "profile" shows logout and uses the close icon. An
     * unknown state leaves every panel hidden and currentState unchanged.
     */
    private void changeState(String state) {

        findViewById(R.id.profile_main).setVisibility(View.GONE);
        findViewById(R.id.profile_settings).setVisibility(View.GONE);
        findViewById(R.id.profile_paying).setVisibility(View.GONE);
        findViewById(R.id.profile_newpass).setVisibility(View.GONE);
        findViewById(R.id.profile_confirm).setVisibility(View.GONE);
        findViewById(R.id.profile_web).setVisibility(View.GONE);

        btnLogout.setVisibility(View.GONE);

        btnBack.setImageResource(R.drawable.ic_back);

        if (state.equals("profile")) {
            currentState = "profile";
            findViewById(R.id.profile_main).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_title));
            btnBack.setImageResource(R.drawable.ic_close_white);
            btnLogout.setVisibility(View.VISIBLE);

        } else if (state.equals("settings")) {
            currentState = "settings";
            findViewById(R.id.profile_settings).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_settings));

        } else if (state.equals("paying")) {
            currentState = "paying";
            findViewById(R.id.profile_paying).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_paying));

        } else if (state.equals("newpass")) {
            currentState = "newpass";
            findViewById(R.id.profile_newpass).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_newpass));

        } else if (state.equals("confirm")) {
            currentState = "confirm";
            findViewById(R.id.profile_confirm).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_confirm));

        } else if (state.equals("web")) {
            currentState = "web";
            findViewById(R.id.profile_web).setVisibility(View.VISIBLE);
            toolbarTitle.setText(getResources().getString(R.string.profile_web));

        }

    }

    /**
     * Routes every registered button by identity. Some actions switch panels directly; the network
     * actions show the progress dialog and continue in a Handler callback.
     */
    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        } else if (v == btnLogout) {
            logout();
        } else if (v == btnSettings) {
            changeState("settings");
        } else if (v == btnAvatar) {
            changeAvatar(v);
        } else if (v == btnPaying) {
            // The paying panel opens only after callbackCard receives the card data, so a failed
            // request keeps the user on the main panel.
            progressDialog.show();
            ManagerNet.responseCard(callbackCard);
        } else if (v == btnSaveProfile) {
            saveProfile();
        } else if (v == btnNewPass) {
            changeState("newpass");
        } else if (v == btnSendNewPass) {

            String password = ((TextView) findViewById(R.id.input_password)).getText().toString();
            String confirm = ((TextView) findViewById(R.id.input_confirm)).getText().toString();

            // Checks run in order, so the first failing rule gives the only toast: fewer than 6 or
            // more than 20 characters, then a mismatch with the confirm field. Lengths 6 through
            // 20 pass, e.g. 5 fails and 20 passes.
            if (ActivityLogin.checkPassword(password, confirm)) {
                changePassword();
            }
        } else if (v == btnConfirmMobile) {
            // isConnectToInternet(true) gates the request; offline, nothing is sent and the dialog
            // is not shown.
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                progressDialog.show();
                // Recorded before the request so the later code submission and its callback know a
                // phone is being confirmed.
                confirmWhat = "phone";
                ManagerNet.responseProfileConfirmPhone(callbackProfileAskConfirm);
            }
        } else if (v == btnSendConfirmCode) {
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                progressDialog.show();
                // The field is cleared before sending, so a failed code must be typed again.
                String code = ((TextView) findViewById(R.id.input_confirm_code)).getText().toString();
                ((EditText) findViewById(R.id.input_confirm_code)).setText("");
                ManagerNet.responseProfileConfirmAccount(callbackProfileConfirmEmailPhone, confirmWhat, code);
            }
        } else if (v == btnAddPaying || v == btnChangePaying) {
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                progressDialog.show();
                ManagerNet.responseAttach(callbackPayingServices);
            }
        }
    }

    /**
     * Sub-panels go back to the main profile and the web page goes back to the card panel. Only on
     * the main panel does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (currentState.equals("settings") || currentState.equals("paying") || currentState.equals("newpass") || currentState.equals("confirm")) {
            changeState("profile");
        } else if (currentState.equals("web")) {
            changeState("paying");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Logs an analytics event, signs the user out of the app and of the Facebook login, then
     * finishes with an "update" result so the caller refreshes.
     */
    private void logout() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, "Выход из профиля");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

        ManagerApplication.getInstance().logoutCurrentUser();
        Intent intent = new Intent();
        intent.putExtra("update", true);
        // A failure in the Facebook logout is printed and does not stop the app logout or the
        // finish.
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e){
            e.printStackTrace();
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sends the current form only when validation passes and the device is online. The
     * phone-feedback switch becomes the string "1;" or stays empty. The email switch is sent as
     * its own boolean, and changedAvatarUri is null when no new picture was picked.
     */
    private void saveProfile() {
        if (isInputValid() && ManagerApplication.getInstance().isConnectToInternet(true)) {
            progressDialog.setMessage(getResources().getString(R.string.profile_saving));
            progressDialog.show();

            String name = ((EditText) findViewById(R.id.input_name)).getText().toString();
            String email = ((EditText) findViewById(R.id.input_email)).getText().toString();

            String phone = ((EditText) findViewById(R.id.input_mobile)).getText().toString();
            boolean isMobile = feedbackPhone.isChecked();
            String feedback = "";
            if (isMobile) {
                feedback += "1;";
            }
            boolean isEmailDublic = feedbackEmail.isChecked();

            ManagerNet.responseProfileSave(callbackProfileSave, name, email, phone, feedback, changedAvatarUri, isEmailDublic);
        }
    }

    /**
     * Name must be non-blank after trimming and the mobile field must hold at least 10 characters;
     * e.g. "+790" has 4 and is rejected with a phone toast.
     */
    private boolean isInputValid() {
        if (((EditText) findViewById(R.id.input_name)).getText().toString().trim().length() == 0) {
            ManagerApplication.getInstance().showToast(getString(R.string.profile_error_name));
            return false;
        }
        if (((EditText) findViewById(R.id.input_mobile)).getText().toString().length() < 10) {
            ManagerApplication.getInstance().showToast(getString(R.string.profile_error_phone));
            return false;
        }
        return true;
    }

    /**
     * Sends only the new password; the match and length checks already ran in onClick.
     */
    private void changePassword() {
        progressDialog.setMessage(getResources().getString(R.string.profile_newpass));
        progressDialog.show();
        String newpass = ((TextView) findViewById(R.id.input_password)).getText().toString();
        ManagerNet.responseProfileNewPass(callbackProfileNewPass, newpass);
    }

    /**
     * Handles the card reply: a JSON status of "ok" gives "card" and "expired", and the paying
     * panel opens. Any other status, missing key or bad bytes gives an error toast and no panel
     * change.
     */
    private Handler callbackCard = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete Card Get");

            boolean error = true;

            progressDialog.dismiss();
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.getString("status").toLowerCase().trim().equals("ok")) {
                        error = false;
                        cardNumber = obj.getString("card");
                        cardExpired = obj.getString("expired");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!error) {
                updateCard();
                changeState("paying");
            } else {
                ManagerApplication.getInstance().showToast(getString(R.string.profile_error_card));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A blank card number hides the card box and shows the add button. Otherwise the number and
     * the first 16 characters of the expiry are shown, so the expiry must hold at least 16
     * characters.
     */
    private void updateCard() {
        if (cardNumber.trim().equals("")) {
            findViewById(R.id.container_paying).setVisibility(View.GONE);
            findViewById(R.id.btn_add_paying).setVisibility(View.VISIBLE);
        } else {
            updateCardImage();
            ((TextView) findViewById(R.id.text_card_number)).setText(cardNumber);
            ((TextView) findViewById(R.id.text_card_expired)).setText(getString(R.string.profile_paying_expired) + " " + cardExpired.substring(0, 16));
            findViewById(R.id.container_paying).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add_paying).setVisibility(View.GONE);
        }
    }

    /**
     * A number beginning with "4" gets the ic_paying_visa icon; any other first digit gets
     * ic_paying_mcard. The number must be non-empty, which updateCard ensures by checking the
     * trimmed value.
     */
    private void updateCardImage() {
        if (cardNumber.substring(0, 1).equals("4")) {
            ((ImageView) findViewById(R.id.item_paying_pic)).setImageResource(R.drawable.ic_paying_visa);
        } else {
            ((ImageView) findViewById(R.id.item_paying_pic)).setImageResource(R.drawable.ic_paying_mcard);
        }
    }

    /**
     * Handles the provider list: ManagerJSONParsing.parsePayingProviders must return at least one
     * provider for the chooser to open. A null or empty list, or an exception, shows the attach
     * error toast.
     */
    private Handler callbackPayingServices = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete PayingServices Get");

            boolean error = true;

            progressDialog.dismiss();
            if (msg.obj != null) {
                try {
                    ArrayList<PayingProvider> arrayProviders = ManagerJSONParsing.parsePayingProviders((byte[]) msg.obj);
                    if (arrayProviders != null && arrayProviders.size() > 0) {

                        error = false;

                        openServiceDialog(arrayProviders);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error) {
                ManagerApplication.getInstance().showToast(getString(R.string.profile_error_attach));
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Flattens every provider's services into one title list and the services field, keeping their
     * order so a dialog position maps to the same service. Providers with a null service list are
     * skipped.
     */
    private void openServiceDialog(ArrayList<PayingProvider> providers) {
        ArrayList<String> servicesTitles = new ArrayList<>();
        services = new ArrayList<>();
        for (PayingProvider provider: providers) {
            if (provider.getService() != null) {
                for (PayingService service: provider.getService()) {
                    servicesTitles.add(service.getTitle());
                    services.add(service);
                }
            }
        }
        String title = getString(R.string.profile_paying_service_choose);
        FragmentDialogNewAd dialogFragment = FragmentDialogNewAd.newInstance(title, servicesTitles, false, null);
        dialogFragment.show(getSupportFragmentManager(), title);
    }

    /**
     * The position from the dialog indexes services as filled by the last openServiceDialog call.
     */
    @Override
    public void onDialogClick(String title, int position) {
        PayingService chosenService = services.get(position);
        openWebView(chosenService);
    }

    /**
     * Switches to the web panel and loads the chosen service's payment page with JavaScript and
     * DOM storage on. The page URLs are watched to detect the end of the flow.
     */
    private void openWebView(PayingService payingService) {
        changeState("web");

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.web_progress);

        // Set cookies for webview

        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(ManagerApplication.getInstance().getApplicationContext());
        // Copies each cookie from the HTTP client's persistent store into the WebView's
        // CookieManager under its domain, so WebView requests carry the same cookies.
        CookieManager webViewCookieManager = CookieManager.getInstance();
        List<Cookie> httpCookieList = persistentCookieStore.getCookies();
        for (Cookie cookie : httpCookieList) {
            webViewCookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }

        // Перенаправляем на страницу с платежной формой
        webView.loadUrl(payingService.getServiceUrl());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onResultUrl(url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            // Acts only on pages from one fixed host. A URL with "safeconfirm" and without
            // "safeerror" ends the flow: it reports failure if identificationStatus=fail appears,
            // else success. It then refreshes the card and returns to the paying panel. A URL with
            // "safeerror" and without "safeconfirm" ends it with an error toast.
            private void onResultUrl(String url) {
                Log.v("TAG", "[ onResultUrl ]" + url);

                Uri u = Uri.parse(url);
                if (u != null && u.getHost() != null && u.getHost().equals("www.shop.example")) {
                    if (url.contains("safeconfirm") && !url.contains("safeerror")) {
                        if (url.contains("identificationStatus=fail")) {
                            ManagerApplication.getInstance().showToast(getString(R.string.profile_paying_error_identification));
                        } else {

                            ManagerApplication.getInstance().showToast(getString(R.string.profile_paying_success));
                        }
                        ManagerNet.responseCard(callbackCard);
                        changeState("paying");
                        // Loading a blank page clears the finished payment page so it is not seen
                        // again on the next visit.
                        webView.loadUrl("about:blank");
                    } else if (url.contains("safeerror") && !url.contains("safeconfirm")) {
                        webView.loadUrl("about:blank");
                        ManagerApplication.getInstance().showToast(getString(R.string.profile_paying_error));
                        changeState("paying");
                    }
                }

            }
        });

        // Mirrors the page load percentage (0 to 100) on the progress bar; the WebViewClient above
        // shows and hides it.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });

    }

    /**
     * On Android M and later the camera and storage permissions are checked first; earlier
     * versions go straight to the source chooser.
     */
    public void changeAvatar(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            askForAvatar();
        }
    }

    /**
     * Two-button dialog: the first listener starts the camera path and the second the gallery
     * path, and each path runs its own permission check.
     */
    private void askForAvatar() {
        ManagerAlertDialog.showDialog(this, R.string.title_source_avatar, R.string.title_camera, R.string.title_galery, R.string.title_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("TAG", "On click camera");
                        addMediaCamera();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("TAG", "On click cgalery");
                        addMediaGallery();
                    }
                }, true);
    }

    /**
     * Runtime permission checks apply only from Android M; older versions start the camera intent
     * directly.
     */
    public void addMediaCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissionsForCamera();
        } else {
            askForMediaCamera();
        }
    }

    /**
     * Same split as the camera path, using the read-storage permission for the gallery.
     */
    public void addMediaGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissionsForGallery();
        } else {
            askForMediaGallery();
        }

    }

    /**
     * Asks only for permissions not yet granted, write storage and camera, under
     * REQUEST_CODE_ASK_PERMISSIONS_CAMERA. The capture starts at once only when both are already
     * granted.
     */
    private void checkPermissionsForCamera() {
        ArrayList<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_CODE_ASK_PERMISSIONS_CAMERA);
        } else {
            askForMediaCamera();
        }
    }

    /**
     * Asks for read storage when missing, under REQUEST_CODE_ASK_PERMISSIONS_GALLERY; otherwise
     * opens the picker at once.
     */
    private void checkPermissionsForGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_GALLERY);
        } else {
            askForMediaGallery();
        }
    }

    /**
     * Below API 19 a generic image GET_CONTENT picker is used. From 19 on, OPEN_DOCUMENT with
     * CATEGORY_OPENABLE limits the results to images that can be opened as streams.
     */
    private void askForMediaGallery() {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_GALLERY);
        }
    }

    private void askForMediaCamera() {
        // Cleared first so that if building the file fails the URI stays null and no capture is
        // started.
        outputFileUri = null;
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            root.mkdirs();
            String fname = ManagerFile.getUniqueFilename(".jpg");
            File imageFile = new File(root, fname);
            outputFileUri = Uri.fromFile(imageFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (outputFileUri != null) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Starts the capture only when some app can handle it; otherwise the tap does nothing.
            if (takePhotoIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);
            }
        }
    }

    /**
     * Scales the bitmap to at most 800 pixels wide, keeping its aspect ratio, and writes it as
     * JPEG quality 85 to temp_img.jpg in the cache dir. Example: 1600 x 1200 becomes 800 x 600,
     * while 600 x 400 keeps its size.
     */
    public Uri getImageUri(Bitmap inImage) {
        Uri uri = null;
        int newW = 800;
        if (inImage != null) {
            if (inImage.getWidth() < newW) {
                newW = inImage.getWidth();
            }
            // Height keeps the aspect ratio: 1200 / 1600 * 800 = 600.
            int newH = (int) (((float) inImage.getHeight() / inImage.getWidth()) * newW);
            inImage = Bitmap.createScaledBitmap(inImage, newW, newH, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
            try {
                // Every call overwrites the same cache file, so only the latest pick is kept.
                File f = new File(this.getCacheDir(), "/temp_img.jpg");
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());
                fo.close();
                bytes.close();
                uri = Uri.parse(this.getCacheDir() + "/temp_img.jpg");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            uri = Uri.parse("");
        }

        return uri;
    }

    /**
     * Decodes in two passes: first only the bounds, to find the longer side, then the full image
     * with a power-of-two sample size. Returns null when the bounds cannot be read or an
     * IOException occurs.
     */
    public Bitmap getThumbnail(Uri uri) {
        try {
            Bitmap resultBitmap = null;
            InputStream input = this.getContentResolver().openInputStream(uri);
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            // The first stream is consumed by the bounds pass, so a second stream is opened for
            // the real decode.
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();
            // An outWidth or outHeight of -1 means the stream could not be read as an image.
            if (onlyBoundsOptions.outWidth == -1 || onlyBoundsOptions.outHeight == -1) {
                return null;
            }
            int originalSize;
            if (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) {
                originalSize = onlyBoundsOptions.outHeight;
            } else {
                originalSize = onlyBoundsOptions.outWidth;
            }
            // Images up to 1024 pixels on the longer side are decoded at full size. Larger ones
            // use integer division by 768, e.g. 3000 / 768 = 3, which getPowerOfTwoForSampleRatio
            // turns into a sample size of 2.
            double ratio = (originalSize > 1024) ? (originalSize / 768) : 1.0;
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            input = this.getContentResolver().openInputStream(uri);
            resultBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
            return resultBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Rounds the ratio down to a power of two, as inSampleSize expects: 5.0 gives 4 and 3.0 gives
     * 2. A ratio below 1 floors to 0, which has no highest bit, so 1 is returned.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    // region Для Marshmallow

    private void checkPermissions() {
        // Same checks as the camera path, but requested under REQUEST_PERMISSIONS, whose result
        // leads to the source chooser rather than straight to the camera.
        ArrayList<String> permissions = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
            ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_PERMISSIONS);
        } else {
            askForAvatar();
        }
    }

    /**
     * Re-reads the current grants instead of using grantResults. The list ends up non-empty
     * exactly when write storage is granted, since the first block also needs camera and the
     * second needs only storage. So storage alone opens the chooser, camera alone does not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                ArrayList<String> permissionsReady = new ArrayList<String>();

                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        &&
                        (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                    permissionsReady.add(Manifest.permission.CAMERA);
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (!permissionsReady.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionsReady.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }

                if (permissionsReady.size() > 0) {
                    askForAvatar();
                }

                break;
            case REQUEST_CODE_ASK_PERMISSIONS_CAMERA:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    askForMediaCamera();
                }
                break;
            case REQUEST_CODE_ASK_PERMISSIONS_GALLERY:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    askForMediaGallery();
                }
                break;
        }
    }

    // endregion


}
