/*
 * Tracks the device position and the user's chosen region (contour) and keeps the region in HTTP
 * cookies. init either asks for location permission or starts updates from GPS, falling back to
 * the network provider. Each fix is sent to the server through responseGetConturByLocation, and
 * the raw reply reaches the Observer passed to the constructor. Stored coordinates live in shared
 * preferences under LATITUDE and LONGITUDE, while the static methods mark Contur records as the
 * user's location and rewrite the cookie store so later requests carry the region. The static
 * callbackCheckLoadLocation is shared by every caller of checkLoadLocations.
 */
package managers;

import activity.ActivityMain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;
import com.mifors.akano.R;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import model.Contur;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ObserverObjectCalling;
import utils.SharedKeys;

/**
 * Модуль определения и сохранения геолокации
 */
public class ManagerLocation extends Observable {

    /**
     * Must be an Activity whenever init runs without permission, because it is cast to one to show
     * the permission request.
     */
    private Context context;
    /**
     * Set only in init's branch where a permission is held; stop, isGPSEnabled, isNetworkEnabled
     * and the listener's onProviderEnabled all read it, so they need init to have reached that
     * branch first.
     */
    private LocationManager locationManager;
    /**
     * Optional; when set, it gets an empty message after saveLocation stores new coordinates.
     */
    private Handler callbackChangePosition;

    /**
     * Registers a single observer for the notifications sent from the server callbacks.
     */
    public ManagerLocation(Context context, Observer observer, boolean isForceStart) {
        this.context = context;

        addObserver(observer);

        // The location request starts only when isForceStart is true. Otherwise the caller must
        // call init() itself.
        if (isForceStart) init();
    }

    public void init() {
        // Permission is asked for only when neither fine nor coarse location is granted; either
        // one alone is enough to go on.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.
                checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.v("TAG", "Запрашиваем разрешения");
            // The result goes to the activity under REQUEST_CODE_PERMISSIONS_LOCATION and nothing
            // else happens here, so updates begin only if init runs again after the grant.
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, ActivityMain.REQUEST_CODE_PERMISSIONS_LOCATION);

        } else {

            Log.v("TAG", "Разрешения есть");
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // GPS is preferred and the network provider is used only when GPS is off; with both
            // off no updates are requested and the listener never fires.
            if (isGPSEnabled()) {
                Log.e("TAG", "YES GPS");
                // Updates arrive no more often than every 10000 ms and only after a move of at
                // least 2 metres.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 2, locationListener);
            } else if (isNetworkEnabled()) {
                Log.e("TAG", "YES NETWORK");
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 2, locationListener);
            } else {
                Log.e("TAG", "NOT GPS NETWORK");
            }

        }
    }

    /**
     * Either permission is enough to unregister, matching the condition under which init
     * registered.
     */
    public void stop() {
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.
                checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Fixes are turned into server requests, not stored; the stored coordinates change only
     * through onProviderDisabled and onProviderEnabled.
     */
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            responseGetConturByLocation(location.getLatitude(), location.getLongitude());
        }

        public void onProviderDisabled(String provider) {
            Log.v("TAG", "onProviderDisabled " + provider);
            // Clears the stored coordinates, so getCurrentLatitude and getCurrentLongitude return
            // empty strings until a provider comes back.
            resetPosition();
        }

        public void onProviderEnabled(String provider) {
            Log.v("TAG", "onProviderEnabled " + provider);
            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat
                    .
                            checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Stores the provider's last known position at once; a null result resets the
                // stored coordinates instead.
                saveLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.v("TAG", "On status changed: " + provider + "  status: " + status);
        }
    };

    /**
     * Сбрасывает сохраненные координаты
     */
    public void resetPosition() {
        // Writes empty strings rather than removing the keys; saveLocation treats an empty old
        // value as different from any new one.
        ManagerApplication.getInstance().getSharedManager().putKeyString(SharedKeys.LATITUDE, "");
        ManagerApplication.getInstance().getSharedManager().putKeyString(SharedKeys.LONGITUDE, "");
    }

    /**
     * Возвращает сохраненную широту
     */
    public static String getCurrentLatitude() {
        return ManagerApplication.getInstance().getSharedManager().getValueString(SharedKeys.LATITUDE);
    }

    /**
     * Возвращает сохраненную долготу
     */
    public static String getCurrentLongitude() {
        return ManagerApplication.getInstance().getSharedManager().getValueString(SharedKeys.LONGITUDE);
    }

    /**
     * Coordinates are compared on their first six characters after removePointAndCommaFromString.
     * For latitude 55.755812 the key is "55.755", so a move that leaves that key unchanged in
     * either latitude or longitude is not saved.
     */
    private void saveLocation(Location location) {
        if (location == null) {
            resetPosition();
            return;
        }

        notifyObservers("Save location: " + location.getLatitude() + "   " + location.getLongitude());
        // substring(0, 6) needs at least six characters in the text form of the coordinate.
        String lat = removePointAndCommaFromString("" + location.getLatitude()).substring(0, 6);
        String lon = removePointAndCommaFromString("" + location.getLongitude()).substring(0, 6);

        String oldLat = getCurrentLatitude();
        String oldLon = getCurrentLongitude();
        // Old values are cut to the same six characters only when both are non-empty; an empty one
        // stays "" and differs from any new key.
        if (!TextUtils.isEmpty(oldLat) && !TextUtils.isEmpty(oldLon)) {
            oldLat = removePointAndCommaFromString("" + oldLat).substring(0, 6);
            oldLon = removePointAndCommaFromString("" + oldLon).substring(0, 6);
        }

        // Saves only when latitude and longitude both differ from the stored keys, and writes the
        // full-precision values, not the six-character keys.
        if (oldLat != null && !oldLat.equals(lat) && oldLon != null && !oldLon.equals(lon)) {
            ManagerApplication.getInstance().getSharedManager().putKeyString(SharedKeys.LATITUDE, "" + location.getLatitude());
            ManagerApplication.getInstance().getSharedManager().putKeyString(SharedKeys.LONGITUDE, "" + location.getLongitude());
            if (callbackChangePosition != null) callbackChangePosition.sendEmptyMessage(0);
        }
    }

    /**
     * Определяет есть ли подключение к GPS провайдеру
     */
    public boolean isGPSEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Определяет есть ли подключение к Network провайдеру
     */
    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Сеттер срабатывания колбека при изменение позиции
     */
    public void setCallbackChangePosition(Handler callbackChangePosition) {
        this.callbackChangePosition = callbackChangePosition;
    }

    /**
     * Удаляет в строке точку и запятую если они повторяются более 1 раза
     */
    public static String removePointAndCommaFromString(String name) {
        // Keeps the first '.' or ',' and drops every later one, so "1.234,5" becomes "1.2345" and
        // an empty string gives "".
        boolean isFirstPoint = false;
        StringBuilder cs = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            if ((name.charAt(i) == ',') || (name.charAt(i) == '.')) {
                if (!isFirstPoint) {
                    isFirstPoint = true;
                    cs.append(name.charAt(i));
                }
            } else {
                cs.append(name.charAt(i));
            }
        }
        return cs.toString();
    }

    /**
     * Возвращает текущий контур
     */
    public static Contur getCurrentLocation() {
        return Contur.getMyLocation(true);
    }

    /**
     * Both answers mark the position dialog as shown and the first run as done; only "yes" turns
     * position checking on and sends an empty message to callbackAccept, which may be null.
     */
    public static void showDialogPermissionLocation(Context context, final Handler callbackAccept) {
        ManagerAlertDialog.showDialog(context, R.string.message_my_location_definition, R.string.title_yes, R.string.title_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION, true);
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_CHECK_POSITION, true);
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_FIRST_RUN, true);

                        if (callbackAccept != null) callbackAccept.sendEmptyMessage(0);
                        // Both buttons clear the main activity interface on ManagerApplication
                        // after saving the answer.
                        ManagerApplication.getInstance().setInterfaceActivityMain(null);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e("TAG", "Запретили запрашивать координаты");
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION, true);
                        // Declining stores IS_CHECK_POSITION as false, and callbackAccept is not
                        // notified.
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_CHECK_POSITION, false);
                        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_FIRST_RUN, true);
                        ManagerApplication.getInstance().setInterfaceActivityMain(null);
                    }
                });
    }

    /**
     * Asks whether contur is the user's city: the title is message_you_city in grey at 60 percent
     * size and the message is the contour's short name. "Yes" stores the flags and the contour
     * cookies before calling onClickYourCity, which must not be null; the other button goes
     * straight to onClickAnotherCity.
     */
    public static void showDialogYourCity(Context context, final Contur contur, final DialogInterface.OnClickListener onClickYourCity, DialogInterface.OnClickListener onClickAnotherCity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        String text = context.getString(R.string.message_you_city);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(text);
        ssBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssBuilder.setSpan(new RelativeSizeSpan(0.6f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setTitle(ssBuilder);
        builder.setMessage(contur.getShortname());

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_SHOW_DIALOGS_CHECK_POSITION, true);
                ManagerApplication.getInstance().getSharedManager().putKeyBoolean(SharedKeys.IS_FIRST_RUN, true);
                setCookiesContur(contur);
                onClickYourCity.onClick(dialog, id);
            }
        });
        builder.setNegativeButton(R.string.message_another_city, onClickAnotherCity);

        AlertDialog dialog = builder.create();
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Запрос контура
     */
    public void responseGetMyLocation() {
        // Parses the reply's "contour" array, saves its first element as the user's location,
        // stores its server id under the "contur" key as "id;" and writes the cookies. Observers
        // get TAG_LOAD_MY_LOCATION_FROM_SERVER even when the array is empty, but not when the JSON
        // fails to parse or the reply has no body.
        Handler callback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String((byte[]) msg.obj));
                        JSONArray contours = jsonObject.getJSONArray("contour");
                        if (contours.length() > 0) {
                            Contur contur = ManagerJSONParsing.parseContur((JSONObject) contours.get(0), false);
                            contur.setMyLocation(true);
                            contur.save();
                            ManagerApplication.getInstance().getSharedManager().putKeyString("contur", contur.getServerId() + ";");
                            setCookiesContur(contur);
                        }

                        ObserverObjectCalling object = new ObserverObjectCalling(ObserverObjectCalling.TAG_LOAD_MY_LOCATION_FROM_SERVER);
                        setChanged();
                        notifyObservers(object);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Log.v("TAG", "Запрашиваем мои координаты с сервера");
        // With no connection no request is sent and observers hear nothing.
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            ManagerNet.responseGetMyLocation(callback);
        }
    }

    /**
     * Запрос контура
     */
    public void responseGetConturByLocation(final Double lat, final Double lon) {
        // The reply is not parsed here: observers get TAG_LOAD_MY_CONTUR_BY_COORDS with the
        // request's coordinates and the raw body as text.
        Handler callback = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    ObserverObjectCalling object = new ObserverObjectCalling(ObserverObjectCalling.TAG_LOAD_MY_CONTUR_BY_COORDS);
                    object.setLat(lat);
                    object.setLon(lon);
                    object.setData(new String((byte[]) msg.obj));
                    setChanged();
                    notifyObservers(object);
                }
            }
        };
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            ManagerNet.responseGetContur(callback, lat, lon);
        }
    }

    /**
     * Записываем куки в запрос
     */
    public static void setCookiesContur(Contur contur) {
        // The previous location is cleared before the new one is set, so if both are the same
        // record it ends up marked as the user's location.
        Contur lastContur = getCurrentLocation();
        lastContur.setMyLocation(false);
        lastContur.save();

        contur.setMyLocation(true);
        contur.save();
        // Longitude is passed before latitude, matching setCookies' parameter order.
        setCookies(contur.getWalias(), contur.getLongitude(), contur.getLatitude());
    }

    /**
     * Записываем куки в запрос
     */
    public static void setCookiesContur(List<Contur> chosenLocation) {
        // Every contour marked as the user's location is cleared first, then each chosen one with
        // a non-empty walias is marked and joined, so "msk" and "spb" give "msk;spb;". Contours
        // without a walias are neither marked nor sent.
        StringBuilder contursString = new StringBuilder();
        List<Contur> lastContur = Contur.getAllMyLocation(true);
        for (Contur contur : lastContur) {
            contur.setMyLocation(false);
            contur.save();
        }

        for (Contur contur : chosenLocation) {
            if (!TextUtils.isEmpty(contur.getWalias())) {
                contursString.append(contur.getWalias());
                contursString.append(";");

                contur.setMyLocation(true);
                contur.save();
            }
        }

        // With nothing joined the flags stay cleared but the cookies are left as they were; the
        // zero coordinates keep setCookies from writing coordinate cookies.
        if (!TextUtils.isEmpty(contursString))
            setCookies(contursString.toString(), 0.0, 0.0);
    }

    /**
     * Записываем куки в запрос
     */
    private static void setCookies(String newContur, double lon, double lat) {
        // Only JSESSIONID and token survive, re-created with this class's domain and expiry. Any
        // other cookie is dropped; the session stays in the store meanwhile, so a request sent
        // from another thread at this moment does not go out without it.
        BasicClientCookie cookieSession = null;
        BasicClientCookie cookieToken = null;
        PersistentCookieStore cookieStore = ManagerNet.getMyCookieStore();
        for (Cookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().equals("JSESSIONID")) {
                cookieSession = createCookies("JSESSIONID", cookie.getValue());
            } else if (cookie.getName().equals("token")) {
                cookieToken = createCookies("token", cookie.getValue());
            } else {
                cookieStore.deleteCookie(cookie);
            }
        }

        // The region cookie is always written, holding either one walias or a ";"-terminated list.
        cookieStore.addCookie(createCookies("_reg_c", newContur));

        // Если указан контур то долготу и широту записывать не нужно
        if (lon != 0 && lat != 0) {
            // Coordinate cookies are written only when both values are non-zero; _lag_c holds the
            // longitude and _lat_c the latitude.
            cookieStore.addCookie(createCookies("_lag_c", "" + lon));
            cookieStore.addCookie(createCookies("_lat_c", "" + lat));
        }
        // The kept session and token are added back last, as copies built by createCookies.
        if (cookieSession != null) cookieStore.addCookie(cookieSession);
        if (cookieToken != null) cookieStore.addCookie(cookieToken);

        Log.v("TAG", "New cookie" + cookieStore.getCookies());
    }

    /**
     * Создает BasicClientCookie для переданных параметров
     */
    private static BasicClientCookie createCookies(String key, String value) {
        // Every cookie gets path "/", a fixed domain and an expiry of 1000000 × 86400 ms, that is
        // 86,400,000 seconds or 1000 days from now.
        BasicClientCookie localCookie = new BasicClientCookie(key, value);
        localCookie.setPath("/");
        localCookie.setDomain("www.market.example");
        localCookie.setExpiryDate(new Date(System.currentTimeMillis() + 1000000L * 86400));
        return localCookie;
    }

    /**
     * Joins the server ids of all contours marked as the user's location with a trailing ";", so
     * ids 5 and 7 give "5;7;"; with none it returns an empty string.
     */
    public static String getCurrentLocations() {
        StringBuilder locations = new StringBuilder();
        List<Contur> locationList = Contur.getAllMyLocation(true);
        for (Contur location : locationList) {
            if (location != null) {
                locations.append(location.getServerId());
                locations.append(";");
            }
        }
        return locations.toString();
    }

    /*----------------------------------------------*
     *-----Запрашивает контуры по списку ID---------*
     *---------------------------------------------*/

    private static Handler callbackCheckLoadLocation;
    /**
     * Parses the reply's "locations" array and passes the list as message.obj to
     * callbackCheckLoadLocation. That field holds whichever handler the last checkLoadLocations
     * call set, so a reply to an earlier call goes to the latest caller; nothing is sent on a
     * parse failure or an empty body.
     */
    private static Handler callbackGetLocations = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                try {
                    JSONObject jsonObject = new JSONObject(new String((byte[]) msg.obj));
                    JSONArray jsonArray = jsonObject.getJSONArray("locations");
                    List<Contur> locations = ManagerJSONParsing.parseLocation(jsonArray);
                    if (callbackCheckLoadLocation != null) {
                        Message message = callbackCheckLoadLocation.obtainMessage();
                        message.obj = locations;
                        callbackCheckLoadLocation.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public static void checkLoadLocations(Handler callback, String idLocation) {
        // The handler is stored even when idLocation is empty and no request follows.
        callbackCheckLoadLocation = callback;
        if (!TextUtils.isEmpty(idLocation)) {
            String[] arrayLocations = idLocation.split(";");
            int countExist = 0;

            // The request is sent for every non-empty idLocation, and the ";"-separated id string
            // goes to the server unchanged.
            if ((countExist == 0) || (countExist != arrayLocations.length)) {
                ManagerNet.responseConturById(callbackGetLocations, idLocation);
            }
        }
    }

}
