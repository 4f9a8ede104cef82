/*
 * Holds the single application object, which sets up local storage and libraries at startup and
 * keeps session values in shared preferences through ManagerShared. Login state is the "usr_id"
 * key: non-zero means a user is logged in, and logout writes 0. It observes network changes, and
 * when the device comes online with a logged-in user it sends unsynchronised ads to the server one
 * at a time. callbackCompleteSync starts the next upload, and the static isSendCron flag keeps
 * only one upload pending. It also offers toast, connectivity, random-number, version and email
 * helpers used across the app.
 */
package managers;

import activity.ActivityMain;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.mifors.akano.R;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.vk.sdk.VKSdk;

import interfaces.InterfaceActivityMain;

import io.fabric.sdk.android.Fabric;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import javax.net.ssl.SSLContext;

import model.Ad;
import model.Clubable;
import model.NumMessage;

import utils.Constants;
import utils.ReciverCoonnectNetwork;
import utils.ReciverVideoCalling;
import utils.SharedKeys;

public class ManagerApplication extends MultiDexApplication implements Observer {

    /**
     * Assigned in onCreate and null before then, so static callers depend on the application
     * having been created.
     */
    private static ManagerApplication instance;
    /**
     * Created lazily by getSharedManager from the application context.
     */
    private ManagerShared sharedManager;
    /**
     * Static guard so startCronUtil never starts a second upload while one is pending;
     * callbackCompleteSync clears it whatever result arrives.
     */
    private static boolean isSendCron = false;
    private ManagerLocation managerLocation;
    /**
     * Registered by the main screen through setInterfaceActivityMain and may be null, so update
     * checks it before use.
     */
    private InterfaceActivityMain interfaceActivityMain;

    public static ManagerApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because later steps such as getInstance().getSharedManager() go through
        // this static field.
        instance = this;
        //Для работы с локальной БД sqlite

        try {
            // Catching NoClassDefFoundError means a missing class only prints a trace instead of
            // stopping startup.
            ActiveAndroid.initialize(this);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
        // Prepares the security provider and a TLSv1.2 context before any network code runs.
        videoChatCostil();

        setDataScreenSizeToShared();
        // Each process start resets the selected category, the stored session request, the current
        // state and the selected ad to their defaults.
        getSharedManager().putKeyLong(SharedKeys.SELECTED_CATEGORY_ID, 0);

        // Registering here means update receives every connectivity change for the whole process
        // lifetime.
        ReciverCoonnectNetwork.NetworkObservable.getInstance().addObserver(this);
        registerReceiver(new ReciverCoonnectNetwork(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The poll's incoming-call broadcast is implicit, which a manifest receiver no longer gets on Android 8+.
        registerReceiver(new ReciverVideoCalling(), new IntentFilter(Constants.ACTION_ACTIVE_CALLING));
        getSharedManager().removeByTag(SharedKeys.LIST_SESSION_REQUEST);
        getSharedManager().putKeyString("current_state", "main");
        getInstance().getSharedManager().putKeyLong("selected_ad", 0);

        try {
            // If the camera count throws, the key is left as it was.
            getSharedManager().putKeyInteger(SharedKeys.COUNT_CAMERAS_DEVICES, Camera.getNumberOfCameras());
        }catch (Exception e){
            e.printStackTrace();
        }

        VKSdk.initialize(getApplicationContext());

        TwitterAuthConfig authConfig =  new TwitterAuthConfig( "YOUR_TWITTER_CONSUMER_KEY",  "YOUR_TWITTER_CONSUMER_SECRET");

        Fabric.with(this, new Crashlytics(), new TwitterCore(authConfig));
        // Runs last, after all initialisation, so that completeLoginUser can send requests for a
        // user remembered from an earlier run.
        checkAuthUser();
    }




    @Override
    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    private void checkAuthUser(){
        // A null result means no stored user record matches the saved usr_id.
        if (getCurrentUser() != null){
            completeLoginUser();
        } else {
            Log.e("TAG", "Пользователь не авторизован");
        }

    }

    private void setDataScreenSizeToShared(){
        // set DeviceWidth to shared
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // Measured once from the default display at startup, in pixels; getWidthScreen returns
        // this stored value.
        getSharedManager().putKeyInteger(SharedKeys.SCREEN_WIDTH, metrics.widthPixels);
        getSharedManager().putKeyInteger(SharedKeys.SCREEN_HEIGHT, metrics.heightPixels);
    }

    private void videoChatCostil(){
        try {
            // Each exception below is only printed, so startup continues without the provider
            // update or the TLS context.
            ProviderInstaller.installIfNeeded(this);
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null arguments select the default key managers, trust managers and random source;
            // the engine is created and then discarded.
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }

    /**
     * All four toast helpers centre the toast; the int versions take a string resource id and the
     * Short versions use LENGTH_SHORT.
     */
    public void showToastShort(int resString) {
        final Toast toast = Toast.makeText(getBaseContext(), resString, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToast(int resString) {
        final Toast toast = Toast.makeText(getBaseContext(), resString, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToast(String string) {
        final Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void showToastShort(String string) {
        final Toast toast = Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Returns true as soon as any network reports CONNECTED. Otherwise it returns false, and shows
     * the no-connection toast only when isVisibleError is true. With no connected network and
     * false, it returns early without a toast; with true, it falls through to the toast below.
     */
    public boolean isConnectToInternet(boolean isVisibleError) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null) {
                NetworkInfo[] info = conMgr.getAllNetworkInfo();
                if (info != null)
                    for (int i = 0; i < info.length; i++)
                        if (info[i].getState() == NetworkInfo.State.CONNECTED)
                            return true;
            }
            if (!isVisibleError)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            if (isVisibleError) {
                showToast(R.string.message_error_no_connect_network);
            }
            return false;
        }
        showToast(R.string.message_error_no_connect_network);
        return false;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static long getRandomLong() {
        final long LOWER_RANGE = 14000000000L; //assign lower range value
        final long UPPER_RANGE = Long.MAX_VALUE; //assign upper range value

        Random random = new Random();
        // Scales nextDouble, which lies in [0,1), over the span up to Long.MAX_VALUE, so the
        // result is at least 14000000000. For example, 0.5 gives about 14000000000 + 4.6e18.
        return LOWER_RANGE + (long)(random.nextDouble()*(UPPER_RANGE - LOWER_RANGE));
    }

    public static int getRandomInt(int min, int max) {
        Random random = new Random();
        // Both bounds are inclusive: min 1 and max 6 give nextInt(6), which is 0..5, plus 1, so
        // 1..6. With max below min the bound is zero or negative and nextInt throws.
        return random.nextInt((max - min) + 1) + min;
    }

    public static String splitArrayToString(ArrayList<Long> arr, String divider) {
        StringBuilder sb = new StringBuilder();
        for(Long s : arr) {
            // Each value is followed by a comma and the last comma is cut off afterwards, so [3,
            // 5] gives "3,5" and an empty list gives "".
            sb.append(s).append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public int getWidthScreen() {
        return getSharedManager().getValueInteger(SharedKeys.SCREEN_WIDTH);
    }

    public String getVersionName() {
        PackageInfo pInfo;
        // Stays empty if the package lookup fails; otherwise it is the localised label, a space
        // and versionName.
        String result = "";
        try {
            pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            result = getString(R.string.nav_version) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getVersionNameCode() {
        PackageInfo pInfo;
        String result = "";
        try {
            pInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            result = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean isAuthUser() {
        // Zero is the logged-out marker that logoutCurrentUser writes.
        return getSharedManager().getValueLong(SharedKeys.USR_ID) != 0;
    }

    public boolean isAuthUser(boolean isShowToastAuth) {
        boolean isAuth = isAuthUser();
        if (!isAuth && isShowToastAuth)
            showToast(R.string.message_please_auth);
        return isAuth;
    }

    public long getCurrentUserId(){
        return getSharedManager().getValueLong(SharedKeys.USR_ID);
    }

    public long getUserPaspId(){
        // Zero when no current user is found.
        return getCurrentUser() != null ? getCurrentUser().getUserpaspId(): 0;
    }

    public Clubable getCurrentUser(){
        return Clubable.find(Clubable.class, getCurrentUserId());
    }

    public void logoutCurrentUser(){
        // Clears the cached ad lists and the loaded flag, zeroes usr_id, and stops the
        // message-count timer started by completeLoginUser.
        ManagerAd.getInstance().resetLists();
        ManagerAd.IS_SEND_REQUEST_LIST = false;
        getInstance().getSharedManager().putKeyLong(SharedKeys.USR_ID, 0);
        ManagerChats.getInstance().stopTimerGetNumMessage();
    }

    public void resetTask(NumMessage numMessage){
        // A blocked or unknown user is logged out before the restart.
        if (numMessage.isUserIsBlocked() || numMessage.isUserIsNotFound()){
            logoutCurrentUser();
        }
        Intent refresh = new Intent(this, ActivityMain.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // drops existing activities so ActivityMain starts fresh.
        refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(refresh);
        // Set whether or not a logout happened above.
        getInstance().getSharedManager().putKeyBoolean(SharedKeys.USR_LOGOUTED, true);
    }

    public void completeLoginUser(){

        // Sync of pending ads starts before the user's own ads are fetched.
        startCronUtil();

        try {
            // Chain of requests: the user's ads first, then chats from inside the ads callback, so
            // chats are requested after every ads response whatever its status.
            ManagerNet.responseAdGetMyAd(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (ManagerJSONParsing.checkStatus((byte[]) msg.obj) && getCurrentUser() != null) {
                        // On a good status, this user's local ads are deleted and then replaced by
                        // the parsed list, unless the user has logged out meanwhile.
                        long userPasp = getCurrentUser().getUserpaspId();
                        Ad.removeAllAdsByUserPasp(userPasp, false);
                        ManagerJSONParsing.parseAdList((byte[]) msg.obj);
                        // Marks the ad list as loaded; logoutCurrentUser resets it.
                        ManagerAd.IS_SEND_REQUEST_LIST = true;
                    }



                    ManagerNet.responseChatGetChats(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Chats are parsed only when a body arrived, and msg.what is passed to
                            // the parser.
                            if (msg.obj != null) {
                                ManagerJSONParsing.parseChats((byte[]) msg.obj, msg.what);
                            }
                        }
                    }, 0);

                }
            }, 1, ManagerAd.PAGE_SIZE, Ad.STATUS_NULL);
        } catch(NoClassDefFoundError e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        // Starts polling unread-message counts for the user's userpasp id; this still runs if the
        // ad request threw.
        ManagerChats.getInstance().startResponseNumMessage(getCurrentUser().getUserpaspId(), 0, 0);

    }



    @Override
    public void update(Observable observable, Object data) {
        // data is the Boolean online flag from the network observable; null is ignored.
        if (data != null){
            boolean isOnline = (Boolean) data;
            Log.e("TAG", "Обновление нотификация о подключение интернета: "+isOnline);
            if (isOnline){
                //продолжаем искать какие объявления надо синхронизировать
                if (isAuthUser()){
                    startCronUtil();
                }


                //если нет координат, то надо показать запрос
                if (!getInstance().getSharedManager().getValueBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION)){
                    Log.e("TAG", "Показываем окно на запрос координат. Хз как");
                    // The location prompt runs only while the dialog flag is false and a main
                    // screen is registered.
                    if (interfaceActivityMain != null){
                        interfaceActivityMain.checkLocationFirstRun();
                    }
                }

            }
        }
    }

    /**
     * Completion handler for saveAdOnServer. On 200 it starts the next upload while unsynchronised
     * ads remain, which forms a one-at-a-time chain. On 400 the chain stops until the next online
     * event or login. Any other code only clears the flag.
     */
    Handler callbackCompleteSync = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isSendCron = false;
            if (msg.what == 200){
                if (Ad.getCountNotSynchronize(getUserPaspId()) > 0){
                    Log.e("TAG", "Закончили синхронизацию вызываем метод повторно");
                    startCronUtil();
                } else {
                    Log.e("TAG", "Закончили синхронизацию все отправили");
                }
            } else if (msg.what == 400){
                Log.e("TAG", "НЕ Закончили синхронизацию стопаем крон до следуещего запроса");
            }
        }
    };

    private void startCronUtil(){
        if (isAuthUser()){
            List<Ad> listNotSync = Ad.getListNotSynchronize(getUserPaspId());
            Log.e("TAG", "Включили интернет и юзер авторизован нужно синхронизировать: "+listNotSync);
            // Only the first pending ad is sent; the rest follow through callbackCompleteSync, so
            // three pending ads give three requests in sequence.
            if (listNotSync.size() > 0 && !isSendCron){
                isSendCron = true;
                ManagerNet.saveAdOnServer(callbackCompleteSync,  listNotSync.get(0), listNotSync.get(0).getStatus());
            }
        }
    }

    public String getLastUserAuthLogin() {
        return getSharedManager().getValueString(SharedKeys.USR_AUTH_LAST_LOGIN);
    }

    public String getLastUserAuthPhone() {
        return getSharedManager().getValueString(SharedKeys.USR_AUTH_LAST_PHONE);
    }

    public ManagerShared getSharedManager(){
        // Created on first use; setSharedManager can replace it.
        if (sharedManager == null){
            setSharedManager(new ManagerShared(getApplicationContext()));
        }
        return sharedManager;
    }

    public void setSharedManager(ManagerShared sharedManager) {
        this.sharedManager = sharedManager;
    }

    public void setManagerLocation(ManagerLocation managerLocation){
        this.managerLocation = managerLocation;
    }

    public ManagerLocation getManagerLocation() {
        return managerLocation;
    }

    public void setInterfaceActivityMain(InterfaceActivityMain interfaceActivityMain) {
        this.interfaceActivityMain = interfaceActivityMain;
    }
}
