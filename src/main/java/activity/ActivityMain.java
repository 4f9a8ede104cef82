/*
 * Runs the app's main screen: one container that swaps search, category, category-menu, list and
 * login-prompt fragments, plus a navigation drawer whose header shows the stored user. onCreate
 * binds the header views, picks the first fragment from the intent and starts the location check.
 * A drawer choice is stored and only acted on once the drawer has finished closing. The selected
 * category lives in the shared-preference key "selected_category_id"; changeFragment and
 * setCurrentCategoryId keep that key, the toolbar title and the arrow icon in step. Between
 * onStart and onStop the activity observes network and order notifications, and it also handles
 * location notifications through update. Results from child screens and QR scans arrive in
 * onActivityResult, and server replies come back through Handler callbacks that parse JSON bytes.
 */
package activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fragments.FragmentCategory;
import fragments.FragmentLists;
import fragments.FragmentMenuCategorys;
import fragments.FragmentNotLogged;
import fragments.FragmentSearch;

import interfaces.InterfaceActivityMain;
import interfaces.InterfaceSelectCategory;

import io.fabric.sdk.android.Fabric;

import java.util.Observable;
import java.util.Observer;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerLocalData;
import managers.ManagerLocation;
import managers.ManagerNet;
import managers.ManagerOrders;
import managers.ManagerProgressDialog;

import model.Ad;
import model.Category;
import model.Clubable;
import model.Contur;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ObserverObjectCalling;
import utils.ReciverCoonnectNetwork;
import utils.SharedKeys;

/**
 * Implements the category, observer, main-activity and permission callbacks so that fragments,
 * managers and observables can all call back into this one activity instance.
 */
public class ActivityMain extends AppCompatActivity implements
        InterfaceSelectCategory,
        Observer,
        InterfaceActivityMain,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Returned by getTag so that code working through InterfaceActivityMain can tell which screen
     * it is talking to.
     */
    public static final String TAG = "ActivityMain";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * REQUEST_CODE_MESSENGER has no case there, so chat results reach only the superclass.
     * REQUEST_CODE_PERMISSIONS_LOCATION is matched in onRequestPermissionsResult instead.
     */
    public static final int REQUEST_CODE_FILTER = 200;
    public static final int REQUEST_CODE_LOGIN = 201;
    public static final int REQUEST_CODE_PROFILE = 202;
    public static final int REQUEST_CODE_MESSENGER = 203;
    public static final int REQUEST_CODE_LOAD_CATEGORY = 204;
    public static final int REQUEST_CODE_LOCATION = 205;
    public static final int REQUEST_CODE_PERMISSIONS_LOCATION = 206;

    /**
     * Keys shared between intent extras and FragmentSearch arguments: the status key holds a
     * StatusGrid number, the category key a server id, and the byte-array key the filter payload.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_CATEGORY = "key_category";
    public static final String KEY_BYTE_ARRAY = "key_byte_array";

    /**
     * Toolbar button whose tag records whether the category picker is showing. Tag "1" goes with
     * the down arrow and search; tag "2" goes with the up arrow and a category fragment.
     */
    private View btnCategoryToolbar;
    private ImageView drawerBackground;
    private CircleImageView drawerImg;
    private RelativeLayout drawerImgBorder;
    private ImageView drawerGreenDot;
    private TextView drawerTitle;
    private ImageView drawerTitleIcon;

    /**
     * Set to "Search" whenever the login prompt is shown, and cleared after a successful login
     * result that carries data.
     */
    public String fragmentLoginNeed;
    /**
     * Drawer menu item waiting to be acted on once the drawer closes; -1 means nothing is pending.
     */
    private int clickedItemId;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private View headerView;

    /**
     * In-memory copy of the selected category id. onSaveInstanceState writes this field, while
     * getCurrentCategoryId reads the preference instead.
     */
    private Long currentCategoryId = 0L;
    private FragmentManager fragmentManager;
    private Clubable currentUser;
    /**
     * Created only in checkLocationFirstRun and null until then, so every use checks it for null
     * first.
     */
    private ManagerLocation managerLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup relaunches the app through restartApp instead of leaving a
        // half-built screen.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // Crashlytics is attached only when Fabric isn't initialized yet, so recreating the
            // activity doesn't register it again. Analytics failures are printed and otherwise
            // ignored.
            try {
                if (!Fabric.isInitialized()) {
                    Fabric.with(this, new Crashlytics());
                }

                Answers.getInstance().logCustom(new CustomEvent("Run main activity android"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After recreation, a non-zero saved id is applied again. setCurrentCategoryId also
            // rewrites the preference and resets the filters, so a restored category starts with a
            // cleared filter. Zero means all categories and skips this step.
            if (savedInstanceState != null) {
                currentCategoryId = savedInstanceState.getLong("categoryid");
                if (currentCategoryId != 0) {
                    setCurrentCategoryId(currentCategoryId);
                }
            }

            try {
                // Header views come from the NavigationView's first header. They must be bound
                // before initDrawerLayout, updateUserProfile and updateGreenDot use them; a
                // failure here also relaunches the app.
                fragmentManager = getSupportFragmentManager();
                navigationView = (NavigationView) findViewById(R.id.navigation_view);
                headerView = navigationView.getHeaderView(0);
                drawerBackground = (ImageView) headerView.findViewById(R.id.drawer_background);
                drawerImg = (CircleImageView) headerView.findViewById(R.id.drawer_img);
                drawerImgBorder = (RelativeLayout) headerView.findViewById(R.id.drawer_img_border);
                drawerGreenDot = (ImageView) headerView.findViewById(R.id.drawer_img_green_dot);
                drawerTitle = (TextView) headerView.findViewById(R.id.drawer_title);
                drawerTitleIcon = (ImageView) headerView.findViewById(R.id.drawer_enter_img);
            } catch (Exception e) {
                restartApp();
                e.printStackTrace();
            }

            initDrawerLayout();

            // Starts in the closed-picker state to match the down arrow drawn on the next line.
            btnCategoryToolbar = findViewById(R.id.btn_categorys);
            if (btnCategoryToolbar != null) {
                btnCategoryToolbar.setTag("1");
            }

            drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);

            // initDrawerLayout has already given btn_home a listener. This call replaces it with
            // onClickBtnHome, which also opens the drawer.
            findViewById(R.id.btn_location).setOnClickListener(onClickLocation);
            findViewById(R.id.btn_home).setOnClickListener(onClickBtnHome);
            updateUserProfile();
            // A positive category id in the intent opens search for that category. A missing, zero
            // or negative id shows the plain search.
            if (getIntent().hasExtra(KEY_CATEGORY)) {
                long categoryId = getIntent().getLongExtra(KEY_CATEGORY, 0);
                if (categoryId > 0) {
                    updateSelectedCategory(categoryId);
                } else {
                    changeFragment("Search", false, null, null);
                }
            } else {
                changeFragment("Search", false, null, null);
            }
        } catch (Exception e) {
            restartApp();
            e.printStackTrace();
        }

        // Runs outside the try, so it happens even when setup failed. When offline, the activity
        // registers itself with ManagerApplication instead, and no location check starts here.
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            checkLocationFirstRun();
        } else {
            ManagerApplication.getInstance().setInterfaceActivityMain(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dot is refreshed straight away because network changes made while the activity was
        // stopped were not observed.
        boolean isOnline = ManagerApplication.getInstance().isConnectToInternet(false);
        updateGreenDot(isOnline);
        // Both registrations are undone in onStop, so a stopped activity receives no network or
        // order notifications.
        ReciverCoonnectNetwork.NetworkObservable.getInstance().addObserver(this);
        ManagerOrders.getInstance().addObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "LOGOUTED" works as a one-shot flag. The dialog is shown once and the flag is cleared at
        // once, so the next resume shows nothing.
        boolean isLogouted = ManagerApplication.getInstance().getSharedManager().getValueBoolean(SharedKeys.USR_LOGOUTED);
        if (isLogouted) {
            ManagerAlertDialog.showDialog(this, R.string.logouted);
            ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.USR_LOGOUTED, false);
        }
    }

    @Override
    protected void onStop() {
        ReciverCoonnectNetwork.NetworkObservable.getInstance().deleteObserver(this);
        ManagerOrders.getInstance().deleteObserver(this);
        super.onStop();
    }

    /**
     * Relaunches the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP. This is the recovery path
     * whenever view setup or a header update throws.
     */
    private void restartApp() {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Single Observer entry point for everything this activity watches. Network notifications
     * carry a Boolean online flag and ManagerOrders notifications carry an ObserverObjectCalling.
     * Any other observable, such as managerLocation, is handled by the tag of its
     * ObserverObjectCalling. Null data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data != null) {
            if (observable instanceof ReciverCoonnectNetwork.NetworkObservable) {
                boolean isOnline = (boolean) data;
                updateGreenDot(isOnline);
            } else if (observable instanceof ManagerOrders) {
                // Only tag 140 from ManagerOrders opens ActivityOrder, passing the notification's
                // order id and aviso; other tags are ignored.
                if (((ObserverObjectCalling) data).getTag() == 140L) {
                    Intent intent = new Intent(this, ActivityOrder.class);
                    intent.putExtra("orderId", ((ObserverObjectCalling) data).getId());
                    intent.putExtra("aviso", ((ObserverObjectCalling) data).getAviso());
                    startActivity(intent);
                }
            } else if (data instanceof ObserverObjectCalling) {
                ObserverObjectCalling obj = (ObserverObjectCalling) data;
                // Tag -30 (the first run's city is the region now) reloads search and continues
                // the location flow through checkPosition. Tag -32 carries the resolved latitude
                // and longitude together with the server JSON.
                if (obj.getTag() == -30L) {
                    openSearchOfRegion();
                    checkPosition();
                } else if (obj.getTag() == -32L) {
                    // Location updates are stopped and this activity unsubscribes before the
                    // result is stored, so no further location notifications arrive here.
                    if (managerLocation != null) {
                        managerLocation.stop();
                        managerLocation.deleteObserver(this);
                    }
                    try {
                        // Names come from the JSON "contour" object, while latitude and longitude
                        // come from the notification itself. The stored current location is
                        // overwritten, marked as the user's own and saved before the city dialog
                        // appears. A JSON error skips both the save and the dialog.
                        Contur contur = ManagerJSONParsing.parseContur(new JSONObject(obj.getData()).getJSONObject("contour"), false);
                        Contur myContur = ManagerLocation.getCurrentLocation();
                        myContur.setLatitude(obj.getLat());
                        myContur.setLongitude(obj.getLon());
                        myContur.setWalias(contur.getWalias());
                        myContur.setParentname(contur.getParentname());
                        myContur.setTitle(contur.getTitle());
                        myContur.setShortname(contur.getShortname());
                        myContur.setMyLocation(true);
                        myContur.save();
                        ManagerLocation.showDialogYourCity(this, contur, onClickYourCity, onClickAnotherCity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows green when online and red otherwise. A NullPointerException here means the header
     * views were never bound, so the app is relaunched.
     */
    private void updateGreenDot(boolean isOnline) {
        try {
            if (isOnline) {
                drawerGreenDot.setImageResource(R.drawable.shape_circle_green);
            } else {
                drawerGreenDot.setImageResource(R.drawable.shape_circle_red);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            restartApp();
        }
    }

    /**
     * Dispatches child-screen results by request code, then always passes them to the superclass
     * so that fragments started for a result still receive theirs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result;
        Category category;

        switch (requestCode) {
            case REQUEST_CODE_FILTER: {
                // The filter screen signals success with result code 200, not RESULT_OK. The
                // category id comes back under KEY_CATEGORY and the filter payload as bytes; both
                // are needed before the filtered search opens.
                if (resultCode == 200) {
                    byte[] arr = data.getByteArrayExtra(KEY_BYTE_ARRAY);
                    if (arr != null) {
                        category = Category.find(Category.class, data.getLongExtra(KEY_CATEGORY, 0));
                        if (category != null && arr != null) {
                            openFragmentSearch(category, FragmentSearch.StatusGrid.FILTER, arr);
                        } else {
                            Log.i("TAG", "NOT SELECTED CATEGORY or NULL RESULT SERVER");
                        }
                    } else {
                        Log.e("TAG", "NULL DATA FILTER");
                    }
                }
            }
            break;

            case REQUEST_CODE_LOGIN: {
                // On success the login screen may name a fragment to show in "fragment". The
                // drawer header is refreshed whether or not any data came back.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String fragTag = data.getStringExtra(ActivityLogin.KEY_FRAGMENT);
                        if (fragTag != null)
                            changeFragment(fragTag, false, null, null);

                        fragmentLoginNeed = null;
                    }
                    updateUserProfile();
                }
            }
            break;

            case REQUEST_CODE_PROFILE: {
                // Profile changes are applied only when the profile screen sets "update" to true.
                if (resultCode == RESULT_OK && data != null) {
                    if (data.getBooleanExtra("update", false)) {
                        updateUserProfile();
                    }
                }
            }
            break;

            case IntentIntegrator.REQUEST_CODE: {
                // Handles the ZXing scan result. Contents containing "http" plus the expected
                // marker are treated as an ad link. Contents with only the marker are treated as
                // an order activation code. Anything else is ignored.
                result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() != null) {
                        String qrStr = result.getContents();
                        if (qrStr.contains("http") && qrStr.contains("akano")) {
                            // Keeps the text after "/ad/" as the id. For example, contents ending
                            // in "/ad/42" leave "42", which gives adId 42. A link without "/ad/"
                            // or a non-numeric tail throws, and the QR error toast is shown.
                            try {
                                String s = qrStr.substring(qrStr.indexOf("/ad/"));
                                s = s.replace("/ad/", "");
                                long adId = Long.parseLong(s);
                                // When online, the ad is fetched first and opened by the server id
                                // parsed in responseAd. When offline, the scanned id is opened
                                // directly.
                                if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                                    ManagerProgressDialog.showProgressBar(this, R.string.message_open_edit_ad, true);
                                    responseAd(adId);
                                } else {
                                    openActivityAd(adId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                ManagerApplication.getInstance().showToast(getString(R.string.qr_error));
                            }

                        } else if (qrStr.contains("akano")) {
                            // Activation needs a logged-in user. The contents must split on spaces
                            // into exactly three parts, and the last two are joined without a
                            // space: "X 12 34" sends aviso "1234". Any other number of parts is
                            // silently ignored.
                            if (ManagerApplication.getInstance().isAuthUser()) {
                                String[] parts = result.getContents().split(" ");
                                if (parts.length == 3) {
                                    String aviso = parts[1] + parts[2];
                                    ManagerProgressDialog.showProgressBar(this, R.string.order_activating, true);
                                    ManagerNet.responseFastActivate(callbackFastActivate, aviso);
                                }
                            } else {
                                ManagerApplication.getInstance().showToast(getString(R.string.order_not_logged));
                            }
                        }
                    }
                }
            }
            break;

            case REQUEST_CODE_LOAD_CATEGORY: {
                // The result code returned by the ad screen is itself used as a category server
                // id. If no stored Category matches it, the current fragment stays.
                updateSelectedCategory(resultCode);
            }
            break;

            case REQUEST_CODE_LOCATION: {
                openSearchOfRegion();
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After the region changes (location picker, first run's city), search reopens for whatever
     * category is saved in preferences, or the feed of the new region when none is.
     */
    private void openSearchOfRegion() {
        Long categoryId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID);
        if (categoryId != 0L)
            updateSelectedCategory(categoryId);
        else
            changeFragment("Search", false, null, null);
    }

    /**
     * Shows search only for a category that exists locally; an unknown id leaves the screen as it
     * is.
     */
    private void updateSelectedCategory(long categoryId) {
        Category category = Category.find(Category.class, categoryId);
        if (category != null) {
            changeFragment("Search", false, category, FragmentSearch.StatusGrid.CATEGORY);
        }
    }

    private void updateUserProfile() {
        // A stored user id of 0 means logged out. The header title shows the email, or the
        // getDisplayName value when the email is empty.
        Long usrId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.USR_ID);
        currentUser = null;
        if (usrId != 0) {
            currentUser = Clubable.find(Clubable.class, usrId);
        }
        if (currentUser != null) {
            if (TextUtils.isEmpty(currentUser.getEmail())) {
                drawerTitle.setText(currentUser.getDisplayName());
            } else {
                drawerTitle.setText(currentUser.getEmail());
            }
            drawerTitleIcon.setImageResource(R.drawable.ic_nav_header_person);

            drawerImgBorder.setVisibility(View.VISIBLE);
            drawerGreenDot.setVisibility(View.VISIBLE);

            // The same avatar URL is loaded twice: blurred with radius 60 for the header
            // background, and unblurred into the round image. With no avatar URL, both images keep
            // whatever they showed before.
            if (!TextUtils.isEmpty(currentUser.getUrlAvatar())) {
                Picasso.with(this)
                        .load(currentUser.getUrlAvatar())
                        .placeholder(R.drawable.nav_header_background)
                        .error(R.drawable.nav_header_background)
                        .transform(new BlurTransformation(this, 60))
                        .into(drawerBackground);

                Picasso.with(this)
                        .load(currentUser.getUrlAvatar())
                        .placeholder(R.drawable.placeholder_seller)
                        .error(R.drawable.placeholder_seller)
                        .into(drawerImg);
            }

            // The settings entry is visible only to a logged-in user and is hidden again in the
            // logged-out branch.
            navigationView.getMenu().findItem(R.id.settings).setVisible(true);

        } else {
            // The logged-out state puts the header back to its defaults and hides the avatar
            // border and the status dot.
            drawerTitle.setText(getResources().getString(R.string.nav_header_login));
            drawerTitleIcon.setImageResource(R.drawable.ic_nav_header_login);

            drawerBackground.setImageResource(R.drawable.nav_header_background);
            drawerImg.setImageResource(R.drawable.placeholder_seller);

            drawerImgBorder.setVisibility(View.INVISIBLE);
            drawerGreenDot.setVisibility(View.INVISIBLE);
            navigationView.getMenu().findItem(R.id.settings).setVisible(false);
        }
    }

    /**
     * Called only from onClickFilter when a category is selected; the result arrives under
     * REQUEST_CODE_FILTER.
     */
    private void openActivityFilter() {
        Intent intent = new Intent(this, ActivityFilter.class);
        startActivityForResult(intent, REQUEST_CODE_FILTER);
        overridePendingTransition(R.anim.flip_right_in, R.anim.flip_left_out);
    }

    /**
     * Extras are added only when a fragment tag is given, so isRegister has no effect when tag is
     * null. The returned fragment tag is handled under REQUEST_CODE_LOGIN.
     */
    public void openActivityLogin(String tag, boolean isRegister) {
        Intent intent = new Intent(this, ActivityLogin.class);
        if (tag != null) {
            intent.putExtra(ActivityLogin.KEY_REGISTER, isRegister);
            intent.putExtra(ActivityLogin.KEY_FRAGMENT, tag);
        }
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * Only the drawer's settings item passes true; a click on the header opens the plain profile.
     */
    private void openActivityProfile(boolean showSettings) {
        Intent intent = new Intent(this, ActivityProfile.class);
        if (showSettings) {
            intent.putExtra("showSettings", true);
        }
        startActivityForResult(intent, REQUEST_CODE_PROFILE);
    }

    private void openActivityChats() {
        Intent intent = new Intent(this, ActivityListChats.class);
        startActivityForResult(intent, REQUEST_CODE_MESSENGER);
    }

    /**
     * New-ad, my-ads, orders and bookmarks screens start without a request code, so returning from
     * them triggers no handling here.
     */
    private void openActivityNewad() {
        Intent intent = new Intent(this, ActivityNewAd.class);
        startActivity(intent);
    }

    private void openActivityMyAd() {
        Intent intent = new Intent(this, ActivityMyListAd.class);
        startActivity(intent);
    }

    private void openActivityOrders() {
        Intent intent = new Intent(this, ActivityMyOrders.class);
        startActivity(intent);
    }

    private void openActivityMyLists() {
        Intent intent = new Intent(this, ActivityMyBookmarks.class);
        startActivity(intent);
    }

    /**
     * The result is handled under REQUEST_CODE_LOCATION, which reapplies the saved category.
     */
    private void openActivityLocation() {
        Intent intent = new Intent(this, ActivityLocationSuggestion.class);
        intent.putExtra(ActivityLocationSuggestion.KEY_MODE, ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_MY);
        startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    /**
     * Uses REQUEST_CODE_LOAD_CATEGORY, so the result code the ad screen returns is treated as a
     * category to open.
     */
    @Override
    public void openActivityAd(long serverId) {
        Intent intent = new Intent(this, ActivityDescriptionAd.class);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, serverId);
        intent.putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_ACTIVITY_MAIN, true);
        startActivityForResult(intent, REQUEST_CODE_LOAD_CATEGORY);
    }

    /*
        POSITION AND LOCATION=============================================================================
     */
    @Override
    public void checkLocationFirstRun() {
        // Until the position dialog has been shown, a ManagerLocation is created and asked for the
        // current location. After that, one is created without the request only when position
        // checking is enabled. Otherwise managerLocation stays null.
        if (!ManagerApplication.getInstance().getSharedManager().getValueBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION)) {
            managerLocation = new ManagerLocation(this, this, false);
            managerLocation.responseGetMyLocation();
        } else {
            if (ManagerApplication.getInstance().getSharedManager().getValueBoolean(SharedKeys.IS_CHECK_POSITION)) {
                managerLocation = new ManagerLocation(this, this, false);
            }
        }
    }

    /**
     * Runs for tag -30. On Lollipop and later the manager is initialized directly; on older
     * versions a permission dialog comes first, and its handler calls initManagerLocation. Once
     * the dialog has been shown, init happens only if position checking is enabled.
     */
    private void checkPosition() {
        if (!ManagerApplication.getInstance().getSharedManager().getValueBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (managerLocation != null) {
                    managerLocation.init();
                }
            } else {
                ManagerLocation.showDialogPermissionLocation(this, callbackAcceptClickLocation);
            }
        } else {
            if (ManagerApplication.getInstance().getSharedManager().getValueBoolean(SharedKeys.IS_CHECK_POSITION)) {
                initManagerLocation();
            }
        }
    }

    /**
     * Does nothing while managerLocation is null, for example when checkLocationFirstRun never
     * created one.
     */
    private void initManagerLocation() {
        if (managerLocation != null) {
            managerLocation.init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG", "[onRequestPermissionsResult] code: " + requestCode);
        // Counts as granted only when every entry in grantResults is granted; an empty array also
        // passes, because 0 equals its length. The three flags are stored only when
        // managerLocation exists, marking the dialog as shown, checking as enabled and the first
        // run as done.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_LOCATION: {
                int countGranted = 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        countGranted++;
                    }
                }

                if (countGranted == grantResults.length) {
                    if (managerLocation != null) {
                        managerLocation.init();
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION, true);
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_CHECK_POSITION, true);
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_FIRST_RUN, true);
                    }
                }
            }
            break;
        }
    }

    /**
     * The Handler is created with the activity on the main thread, so it runs there. Any message
     * it gets simply continues with initManagerLocation.
     */
    Handler callbackAcceptClickLocation = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initManagerLocation();
        }
    };

    /** The city of the position fix is the region now (ManagerLocation set it): search reloads for it. */
    private DialogInterface.OnClickListener onClickYourCity = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            openSearchOfRegion();
        }
    };

    /**
     * Choosing another city marks the position dialog as shown and the first run as done, then
     * opens the location picker, whose result reapplies the saved category.
     */
    private DialogInterface.OnClickListener onClickAnotherCity = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.v("TAG", "ON click another city");
            ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION, true);
            ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_FIRST_RUN, true);
            openActivityLocation();
        }
    };

    /**
     * Any failure while wiring the drawer relaunches the app. onDrawerClosed runs the pending menu
     * action only after the close has finished, and onDrawerOpened hides the keyboard first.
     */
    private void initDrawerLayout() {
        try {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            navigationView.setNavigationItemSelectedListener(onClickMenu);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.openDrawer, R.string.closeDrawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    if (clickedItemId != -1) {
                        switchOnDrawerClick();
                        clickedItemId = -1;
                    }
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    hideKeyboard();
                    super.onDrawerOpened(drawerView);
                }
            };

            mDrawerLayout.addDrawerListener(actionBarDrawerToggle);

            View home = findViewById(R.id.btn_home);
            if (home != null) {
                home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            }
            RelativeLayout header = (RelativeLayout) navigationView.getHeaderView(0).findViewById(R.id.drawer_header);
            header.setOnClickListener(loginListener);

            // The version menu entry shows the application's version name as its title.
            navigationView.getMenu().findItem(R.id.version).setTitle(ManagerApplication.getInstance().getVersionName());
        } catch (Exception e) {
            restartApp();
        }
    }

    /**
     * The search field exists only while a search fragment is shown; when it is absent, nothing is
     * hidden.
     */
    private void hideKeyboard() {
        EditText searchEditText = (EditText) findViewById(R.id.search_edit_text);
        if (searchEditText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    NavigationView.OnNavigationItemSelectedListener onClickMenu = new NavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            // Flips the checked state, records the item and closes the drawer. The real action
            // runs later from onDrawerClosed through switchOnDrawerClick.
            if (menuItem.isChecked()) menuItem.setChecked(false);
            else menuItem.setChecked(true);
            clickedItemId = menuItem.getItemId();
            mDrawerLayout.closeDrawers();
            return true;
        }
    };

    private void switchOnDrawerClick() {
        // The saved category is looked up once for the search entry; a saved id of 0 opens the
        // unfiltered search instead.
        Long categoryId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID);
        Category currentCategory = Category.find(Category.class, categoryId);
        switch (clickedItemId) {
            case R.id.search: {
                if (categoryId != 0L) {
                    changeFragment("Search", false, currentCategory, FragmentSearch.StatusGrid.CATEGORY);
                } else {
                    changeFragment("Search", false, null, null);
                }
            }
            break;

            // Each gated entry needs a logged-in user. Without one, the login prompt fragment is
            // shown and fragmentLoginNeed is set to "Search".
            case R.id.bookmarks: {
                if (currentUser == null) {
                    fragmentLoginNeed = "Search";
                    changeFragment("NotLogged", false, null, null);
                } else {
                    openActivityMyLists();
                }
            }
            break;

            case R.id.my_ads: {
                if (currentUser == null) {
                    fragmentLoginNeed = "Search";
                    changeFragment("NotLogged", false, null, null);
                } else {
                    openActivityMyAd();
                }
            }
            break;

            case R.id.messages: {
                if (currentUser == null) {
                    fragmentLoginNeed = "Search";
                    changeFragment("NotLogged", false, null, null);
                } else {
                    openActivityChats();
                }
            }
            break;

            case R.id.deals: {
                if (currentUser == null) {
                    fragmentLoginNeed = "Search";
                    changeFragment("NotLogged", false, null, null);
                } else {
                    openActivityOrders();
                }
            }
            break;

            case R.id.add_ad: {
                if (currentUser == null) {
                    fragmentLoginNeed = "Search";
                    changeFragment("NotLogged", false, null, null);
                } else {
                    openActivityNewad();
                }
            }
            break;

            // No login check is needed here because updateUserProfile hides this item when logged
            // out.
            case R.id.settings: {
                openActivityProfile(true);
            }
            break;

            // Opens the help page in an external browser. If no app can handle the intent, the
            // exception is printed and nothing else happens.
            case R.id.help: {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.classifieds.example/info/help.html"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        // Cleared here as well as in onDrawerClosed, so the same pending item can't run twice.
        clickedItemId = -1;
    }

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the stored user id directly. A non-zero id opens the profile without settings;
            // zero shows the login prompt and closes the drawer.
            Long usrId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.USR_ID);
            if (usrId != 0) {
                openActivityProfile(false);
            } else {
                fragmentLoginNeed = "Search";
                changeFragment("NotLogged", false, null, null);
                mDrawerLayout.closeDrawers();
            }
        }
    };

    private View.OnClickListener onClickLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openActivityLocation();
        }
    };

    private View.OnClickListener onClickBtnHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    };

    /**
     * Filters need a selected category; with none, the location picker opens instead.
     */
    @Override
    public void onClickFilter() {
        if (getCurrentCategoryId() != 0L) {
            openActivityFilter();
        } else {
            openActivityLocation();
        }
    }

    /**
     * v is the toolbar category button. Tag "1" opens the picker: the category list when a
     * category is saved, the top-level menu otherwise. Tag "2" returns to search and restores the
     * saved category. Each branch flips the tag and the arrow.
     */
    public void onClickToolBarCategory(View v) {
        Long categoryId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID);
        Category savedCategory = Category.find(Category.class, categoryId);
        if (v.getTag().toString().equals("1") == true) {
            v.setTag("2");
            hideKeyboard();
            drawAllCategoriesIcon(R.drawable.ic_arrow_drop_up_white);
            if (categoryId != 0L) {
                changeFragment("Categorys", true, null, null);
            } else {
                changeFragment("MenuCategorys", true, null, null);
            }
        } else {
            if (v.getTag().toString().equals("2") == true) {
                v.setTag("1");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);
                if (categoryId != 0L) {
                    changeFragment("Search", false, savedCategory, FragmentSearch.StatusGrid.CATEGORY);
                } else {
                    changeFragment("Search", false, null, null);
                }
            }
        }
    }

    /**
     * Replaces the container's content with a new fragment registered under fragTag. It uses
     * commitAllowingStateLoss so calls made after state is saved, such as from onActivityResult,
     * don't throw. Every branch also sets the toolbar tag and arrow to match, and an unknown tag
     * shows a plain FragmentSearch.
     */
    @Override
    public void changeFragment(@NonNull String fragTag, @NonNull boolean addToBackStack, @Nullable Category category, @Nullable FragmentSearch.StatusGrid status) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = null;
        switch (fragTag) {
            case "Search": {
                // "Search" with neither a category nor a status means all categories: the saved id
                // is reset to 0, which also resets the filters. A non-null category instead
                // becomes current, sets the title and goes into the arguments.
                if (category == null && status == null) {
                    setCurrentCategoryId(0L);
                    ((TextView) findViewById(R.id.title_all_category)).setText(R.string.title_all_category);
                }
                btnCategoryToolbar.setTag("1");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);
                fragment = new FragmentSearch(this);
                Bundle args = new Bundle();
                if (category != null) {
                    setCurrentCategoryId(category.getServerId());
                    ((TextView) findViewById(R.id.title_all_category)).setText(category.getTitle());
                    args.putLong(KEY_CATEGORY, category.getServerId());
                }

                if (status != null) {
                    args.putInt(KEY_STATUS, status.getNumber());
                }

                // Arguments are attached only when something was put into them, so a plain search
                // fragment has none.
                if (category != null || status != null) {
                    fragment.setArguments(args);
                }
            }
            break;
            // Passes the category id when one is given. Arguments are attached when either the
            // category or the status is non-null, so a status alone attaches an empty bundle.
            case "Categorys": {
                btnCategoryToolbar.setTag("2");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_up_white);
                fragment = new FragmentCategory();
                Bundle args = new Bundle();
                if (category != null) {
                    args.putLong(KEY_CATEGORY, category.getServerId());
                }
                if (category != null || status != null) {
                    fragment.setArguments(args);
                }
            }
            break;
            case "MenuCategorys": {
                btnCategoryToolbar.setTag("2");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_up_white);
                fragment = new FragmentMenuCategorys();
            }
            break;
            case "NotLogged": {
                btnCategoryToolbar.setTag("1");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);
                fragment = new FragmentNotLogged();
            }
            break;
            case "Lists": {
                btnCategoryToolbar.setTag("1");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);
                fragment = new FragmentLists();
            }
            break;
            default: {
                btnCategoryToolbar.setTag("1");
                drawAllCategoriesIcon(R.drawable.ic_arrow_drop_down_white);
                fragment = new FragmentSearch(this);
            }
        }
        if (fragment != null) {
            ft.replace(R.id.container, fragment, fragTag);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Pops every back-stack entry, the bottom one included.
     */
    public void clearBackStack() {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The icon view may not be in the layout, in which case this does nothing.
     */
    public void drawAllCategoriesIcon(int icon) {
        ImageView viewImg = (ImageView) findViewById(R.id.img_categorys);
        if (viewImg != null) {
            viewImg.setImageDrawable(ResourcesCompat.getDrawable(getResources(), icon, null));
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the login prompt returns to search with the saved category instead of leaving.
        // Otherwise an open drawer is closed. Only when neither applies does the default back
        // handling run.
        Fragment myFragment = fragmentManager.findFragmentByTag("NotLogged");
        if (myFragment != null && myFragment.isVisible()) {
            Long categoryId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID);
            Category currentCategory = Category.find(Category.class, categoryId);
            if (categoryId != 0L) {
                changeFragment("Search", false, currentCategory, FragmentSearch.StatusGrid.CATEGORY);
            } else {
                changeFragment("Search", false, null, null);
            }
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Works like the "Search" branch of changeFragment, but also carries the filter bytes and
     * neither changes the saved category nor tags the fragment. Arguments attach only when a
     * category or status is given, so bytes alone are dropped.
     */
    public void openFragmentSearch(Category category, FragmentSearch.StatusGrid status, byte[] result) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = new FragmentSearch(this);
        Bundle args = new Bundle();

        if (category != null) {
            args.putLong(KEY_CATEGORY, category.getServerId());
        }

        if (status != null) {
            args.putInt(KEY_STATUS, status.getNumber());
        }

        if (result != null) {
            args.putByteArray(KEY_BYTE_ARRAY, result);
        }

        if (category != null || status != null) {
            fragment.setArguments(args);
        }

        ft.replace(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Keeps the field and the preference in step, then resets the filters both locally and on the
     * server for the new id. Every call resets them, even when the id hasn't changed.
     */
    @Override
    public void setCurrentCategoryId(Long categoryId) {
        currentCategoryId = categoryId;
        ManagerApplication.getInstance().getSharedManager().putKeyLong(SharedKeys.SELECTED_CATEGORY_ID, categoryId);
        ManagerLocalData.resetFilterShared();
        ManagerLocalData.responseResetFilterToServer(null, categoryId);
    }

    /**
     * Reads the preference rather than currentCategoryId, so it reflects the last value written by
     * setCurrentCategoryId.
     */
    @Override
    public Long getCurrentCategoryId() {
        return ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Saves the in-memory id under "categoryid", which onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("categoryid", currentCategoryId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * qr code responce
     */

    private long activatedOrderId;

    /**
     * Buttons for the successful fast-activation dialog. OK only closes it; the other button
     * requests activatedOrderId from ManagerOrders, whose notifications this activity handles in
     * update while started.
     */
    private DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener onMoreClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ManagerOrders.getInstance().responseGetOrder(activatedOrderId, null);
            dialog.dismiss();
        }
    };

    private void showDialogFastActivation() {
        ManagerAlertDialog.showDialog(this, getString(R.string.order_success_activate), R.string.confirm_payment_ok, R.string.confirm_payment_more, onOkClickListener, onMoreClickListener);
    }

    private void showDialogErrorFastActivation() {
        ManagerAlertDialog.showDialog(this, R.string.order_error_fast_activate);
    }

    /**
     * Chooses the message by attempts left: 0 or fewer, exactly 1, exactly 2, and the generic
     * activation error for any larger number.
     */
    private void showErrorActivate(int attempt) {
        if (attempt <= 0) {
            ManagerAlertDialog.showDialog(this, R.string.order_error_activate_0_attempts);
        } else {
            if (attempt == 1) {
                ManagerAlertDialog.showDialog(this, R.string.order_error_activate_1_attempts);
            } else {
                if (attempt == 2) {
                    ManagerAlertDialog.showDialog(this, R.string.order_error_activate_2_attempts);
                } else {
                    ManagerAlertDialog.showDialog(this, R.string.order_error_fast_activate);
                }
            }
        }
    }

    private Handler callbackFastActivate = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The progress dialog is dismissed first, whatever the outcome. error stays true
            // unless one known reply shape is handled, and only then is the QR error toast
            // skipped.
            ManagerProgressDialog.dismiss();
            boolean error = true;

            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.has("status")) {
                        // Success needs status "ok" and a positive "order" id, which becomes
                        // activatedOrderId. For example, {"status":"ok","order":15} shows the
                        // success dialog, while "order":0 falls through to the toast.
                        if (obj.getString("status").equals("ok")) {
                            if (obj.has("order")) {
                                long orderId = obj.getLong("order");
                                if (orderId > 0) {
                                    error = false;
                                    activatedOrderId = obj.getLong("order");
                                    showDialogFastActivation();
                                }
                            }
                        } else if (obj.has("errcode") && obj.getString("errcode").equals("error_aviso")) {
                            // An "error_aviso" reply counts as handled only when it carries
                            // "attempt", whose value picks the message.
                            if (obj.has("attempt")) {
                                error = false;
                                int attempt = obj.getInt("attempt");
                                showErrorActivate(attempt);
                            }
                        } else if (obj.has("errcode") && obj.getString("errcode").equals("block_user")) {
                            // A "block_user" reply shows the generic activation error. Parse
                            // failures and any other reply shape leave error true.
                            error = false;
                            showDialogErrorFastActivation();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error) {
                ManagerApplication.getInstance().showToast(R.string.qr_error);
            }
        }
    };

    /**
     * Fetches the ad by id through ManagerNet. The handler closes the progress dialog opened in
     * onActivityResult, parses the bytes into an Ad and opens it by the server id from the reply.
     * A null body or a JSON error leaves the user on the current screen with the dialog closed.
     */
    private void responseAd(long id) {
        Handler callbackMessage = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                ManagerProgressDialog.dismiss();
                if (msg.obj != null) {
                    Ad ad = null;
                    try {
                        ad = ManagerJSONParsing.parseAd((byte[]) msg.obj);

                        if (ad != null) {
                            openActivityAd(ad.getServerId());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        ManagerNet.responseGetAd(callbackMessage, id);
    }
}
