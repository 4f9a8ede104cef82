/*
 * Shows one classified ad read from local storage by the server id in the launching intent, and
 * changes its buttons for a signed-out viewer, the ad's owner, or another signed-in user. onCreate
 * reads the origin flags and the ad, then fills the gallery, attribute rows, seller block,
 * statistics and complaint list, registers with ManagerOrders and asks the server for locations.
 * User actions call ManagerNet or ManagerChats with one of the Handler fields as the callback;
 * each handler parses the reply bytes, updates currentAd, and redraws or saves what changed.
 * Results from the edit, price offer and payment screens come back through onActivityResult, which
 * reloads or refetches the ad and reruns checkInterface. Almost every method reads currentAd
 * without a null check, which relies on onCreate finishing the activity when the lookup returns
 * null.
 */
package activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import interfaces.InterfacePanelShare;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerOrders;
import managers.ManagerProgressDialog;
import managers.ManagerXmlParser;

import model.Ad;
import model.AdValue;
import model.Adatr;
import model.AdatrGroup;
import model.Adclass;
import model.AtrValue;
import model.Category;
import model.Chat;
import model.ChatMessage;
import model.ClaimType;
import model.Clubable;
import model.Companion;
import model.Contur;
import model.FreeAtrValue;
import model.ItemGalery;
import model.Option;
import model.SelectOption;
import model.TypeAdValue;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AvatarIndicator;
import ui.LayoutedTextView;

import utils.Constants;
import utils.ObserverObjectCalling;

/**
 * Activti описания объявления
 */

public class ActivityDescriptionAd extends AppCompatActivity implements View.OnClickListener, Observer, InterfacePanelShare {


    // КОНСТАНТЫ
    public static final String TAG_AD_SERVER_ID = "current_ad_id";
    /**
     * Boolean extras that name the screen which opened this one; onCreate copies each one that is
     * present into its matching isOpenFrom flag, and onClickCategory branches on those flags.
     */
    public static final String TAG_OPEN_FROM_CHAT = "open_from_chat";
    public static final String TAG_OPEN_FROM_ACTIVITY_MAIN= "open_from_activity_main";
    public static final String TAG_OPEN_FROM_ACTIVITY_LIST_AD= "open_from_activity_list_ad";
    public static final String TAG_OPEN_FROM_ACTIVITY_ORDER= "open_from_order";
    public static final String TAG_OPEN_FROM_ACTIVITY_MY_BOOKMARKS = "open_my_bookmarks";
    public static final String TAG_OPEN_FROM_DESCRIPTION_SELLER= "open_from_description";

    /**
     * Passed to requestPermissions for CALL_PHONE and matched again in onRequestPermissionsResult
     * to place the pending call.
     */
    private final int REQUEST_CODE_CALL_PERMISSION = 123;

    // КОНСТАНТЫ
    public static final int REQUEST_CODE_OFFER_MY_PRICE = 999;
    /**
     * The offer screen is started with REQUEST_CODE_OFFER_MY_PRICE, and when it comes back with
     * this result code onActivityResult opens the chat; both constants are 999 but one is compared
     * with the request code and the other with the result code.
     */
    public static final int RESULT_CODE_OFFER_MY_PRICE_COMPLETE = 999;

    // Выделение атрибутов
    private final String DOTS = ".........................................................................................................";


    // ПЕРЕМЕННЫЕ
    // От куда открыли фрагмент
    private boolean isOpenFromActivityChat = false;
    /**
     * Flags stay false when their extra is absent. Only isOpenFromActivityMain makes
     * onClickCategory return the category as a result; every other flag starts ActivityMain.
     */
    private boolean isOpenFromActivityMain;
    private boolean isOpenFromActivitySeller;
    private boolean isOpenFromActivityListAd;
    private boolean isOpenFromActivityOrder;
    private boolean isOpenFromActivityMyBookmarks;

    /**
     * Attribute values parsed from currentAd.getAdatr() in onCreate; initAdatrs turns them into
     * rows and accepts a null or empty list.
     */
    private ArrayList<AtrValue> atrValueArray;
    // id объявления
    private long adServerId;
    // Текущее объявление
    private Ad currentAd;
    // Тругое
    private static long orderId = 0;



    // Текущая категория
    private Category currentCategory;
    /**
     * Index of the gallery page now shown, set by the pager's page listener and sent to
     * ActivityGalery so it opens on the same photo; setupGalery resets it to 0.
     */
    private int positionCurrentPhoto;

    // Переменные на которые ссылаемся

    // Контейнер для доавбления итемов из adatrs
    private LinearLayout containerAtrValues;

    /**
     * Overlay panels for the complaint list and the contact options; onBackPressed hides whichever
     * is visible before it lets the user leave the screen.
     */
    private View containerViolation;
    private View containerShowContact;

    /**
     * Text views assigned in initInterface. initInterfaceInformation writes to them without
     * looking them up again, so initInterface must run first.
     */
    private TextView textViewCategory;
    private TextView textViewTovar;
    private TextView textViewBody;
    private TextView textViewPrice;
    private TextView textViewPublicationDate;

    /**
     * Placeholder image shown when the ad has no gallery items, and the pager shown when it has
     * some; setupGalery makes only one of them visible.
     */
    private ImageView imgEmptyGallery;
    private ViewPager viewPager;
    private ImageView buttonBookmark;

    /**
     * Cancel button of the contact panel, handled by the shared onClick switch.
     */
    private TextView buttonCancelContact;

    /**
     * Created in onCreate before any init method runs; used to inflate the complaint rows and the
     * attribute rows.
     */
    private LayoutInflater inflater;

    private TextView titleActionBar;

    // Изменен ли статус
    private int lastChangeStatus;
    /**
     * Set after the server confirms a status change, so that leaving the screen hands result 250
     * back to the caller; lastChangeStatus keeps the status that was sent so the callback knows
     * which one it confirmed.
     */
    private boolean isChangeStatusAd = false;

    // Телефонный номер продавца
    private String phoneNumber;

    // Listeners
    private View.OnClickListener onClickItemClaim = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            // The tag is the ClaimType value as a String, set in initInterfaceClaimTypesToDialog,
            // and is parsed here as an int, so a non-numeric value throws.
            int tag = Integer.parseInt(v.getTag().toString());

            // A value of 0 opens the full complaint form; any other value sends that complaint at
            // once with empty text after the internet check passes.
            if (tag == Constants.CLAIM_TYPE_AD_ANOTHER){

                openActivityClaim();

            }else {


                // The progress dialog opened here is dismissed by callbackSendClaim, which also
                // closes the complaint panel and shows the outcome.
                if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                    ManagerProgressDialog.showProgressBar(v.getContext(), R.string.title_sending_point, false);
                    ManagerNet.responseClaimAd(callbackSendClaim, currentAd.getServerId(), tag, "");
                }

            }

        }
    };

    private View.OnClickListener onClickAdLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Location rows keep the Contur server id as a Long tag; a view without a tag does
            // nothing on click.
            if (v.getTag() != null){
                // The tag is unboxed to long and looked up in local storage; the found Contur
                // supplies the address title for ActivityLocation.
                Contur contur = Contur.find(Contur.class, (long) v.getTag());
                openActivityLocation(contur);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description_ad);

        // Подключаем Answers
        try {

            // Fabric is started only if it is not running yet; any failure in starting it or
            // logging the event is printed and the screen setup still goes on.
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }

            // Records one custom event each time this screen is created.
            Answers.getInstance().logCustom(new CustomEvent("ActivityDescriptionAd"));

        }catch (Exception e){
            e.printStackTrace();
        }

        // Понимаем от куда открыли фрагмент
        Intent intent = getIntent();

        // Each origin extra is read only when present, so a missing extra leaves its flag at the
        // default false.
        if (intent.hasExtra(TAG_OPEN_FROM_CHAT)){
            isOpenFromActivityChat = intent.getExtras().getBoolean(TAG_OPEN_FROM_CHAT);
        }

        if (intent.hasExtra(TAG_OPEN_FROM_ACTIVITY_MAIN)){
            isOpenFromActivityMain = intent.getExtras().getBoolean(TAG_OPEN_FROM_ACTIVITY_MAIN);
        }

        if (intent.hasExtra(TAG_OPEN_FROM_DESCRIPTION_SELLER)){
            isOpenFromActivitySeller = intent.getExtras().getBoolean(TAG_OPEN_FROM_DESCRIPTION_SELLER);
        }

        if (intent.hasExtra(TAG_OPEN_FROM_ACTIVITY_LIST_AD)){
            isOpenFromActivityListAd = intent.getExtras().getBoolean(TAG_OPEN_FROM_ACTIVITY_LIST_AD);
        }

        if (intent.hasExtra(TAG_OPEN_FROM_ACTIVITY_ORDER)){
            isOpenFromActivityOrder = intent.getExtras().getBoolean(TAG_OPEN_FROM_ACTIVITY_ORDER);
        }

        if (intent.hasExtra(TAG_OPEN_FROM_ACTIVITY_MY_BOOKMARKS)){
            isOpenFromActivityMyBookmarks = intent.getExtras().getBoolean(TAG_OPEN_FROM_ACTIVITY_MY_BOOKMARKS);
        }

        // 0 is used when the extra is missing; Ad.find then looks up that id, and a null result
        // ends the activity below.
        adServerId = intent.getLongExtra(TAG_AD_SERVER_ID, 0);
        currentAd = Ad.find(Ad.class, adServerId);

        inflater = LayoutInflater.from(this);

        // Если не найвен закрываем
        if (currentAd == null) {

            // finish() does not leave onCreate, so the else branch is what keeps the rest of the
            // setup from running with a null ad.
            finish();

        } else {


            // Заносим событие в Firebase
            Bundle bundle = new Bundle();
            // Logged as a view-item event whose value holds the ad's server id.
            bundle.putString(FirebaseAnalytics.Param.VALUE, "Description ad: "+currentAd.getServerId());
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

            // Parsed once here; the list is reused by initAdatrs and is not refreshed when
            // onActivityResult reloads the ad.
            atrValueArray = ManagerJSONParsing.parseAtrValue(currentAd.getAdatr());
            // Category lookup may return null; initInterfaceInformation reads this field later.
            currentCategory = Category.find(Category.class, currentAd.getCategory());

            containerViolation = findViewById(R.id.container_show_violation);
            containerShowContact = findViewById(R.id.container_show_contact);

            // Помещаем данные с чатов
            ManagerChats.getInstance().setCurrentClubable(currentAd.getClubable());
            ManagerChats.getInstance().setCurrentAd(currentAd);

            // The order matters: initInterface assigns the views that the following init methods
            // and checkInterface write to, and initInterfaceInformation fills the photos list that
            // the page dots need.
            initInterface();
            initInterfaceInformation();
            initInterfaceStatisticInformation();
            initInterfaceClaimTypesToDialog();

            // Назначение интерфейса в зависимости от типа пользователя
            checkInterface();

            // Registration here is paired with deleteObserver in onDestroy; update() receives the
            // notifications.
            addObservers();
            checkLoadLocations();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the unread-message count each time the screen becomes visible, but only when
        // the ad has a seller record.
        if (currentAd != null) {
            if (currentAd.getClubable() != null) {
                ManagerChats.getInstance().updateDataResponseNumMessage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the observer before the activity is destroyed stops ManagerOrders from calling
        // update() on a finished screen.
        ManagerOrders.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Проверить разрешение для доступа на номеру
     */
    private void checkCallPermission(){

        // On API 23 and above the permission can be missing at run time; the request is then
        // answered in onRequestPermissionsResult, which places the call there instead of here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {


            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CODE_CALL_PERMISSION);

            // The callback method gets the result of the request.

        }else {
            // phoneNumber was set by onClickContactPhone before this method is called.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes come from this screen's own start calls: 100 from openActivityEdit,
        // REQUEST_CODE_OFFER_MY_PRICE from onClickOfferMyPrice, and 600 from onClickBuyOnline.
        switch (requestCode) {

            // Редактирование объявления
            case ActivityMyListAd.REQUEST_CODE_UPDATE:

                // Result codes 200 and 300 are handled the same way: the ad is reloaded from local
                // storage by the id in the original intent, then the header and the role-dependent
                // buttons are redrawn.
                if (resultCode == ActivityMyListAd.RESULT_CODE_UPDATE_OK) {

                    adServerId = getIntent().getLongExtra(TAG_AD_SERVER_ID, 0);
                    currentAd = Ad.find(Ad.class, adServerId);
                    initInterface();
                    checkInterface();

                }else if(resultCode == ActivityMyListAd.RESULT_CODE_PUBLISH_OK){

                    adServerId = getIntent().getLongExtra(TAG_AD_SERVER_ID, 0);
                    currentAd = Ad.find(Ad.class, adServerId);
                    initInterface();
                    checkInterface();

                }

                break;

            // A completed price offer goes straight to the chat; if this screen was opened from a
            // chat, openActivityChat finishes instead.
            case REQUEST_CODE_OFFER_MY_PRICE:

                if (resultCode == RESULT_CODE_OFFER_MY_PRICE_COMPLETE){

                    openActivityChat();

                }

                break;

            // Подтверждение оплаты
            case ActivityConfirmPayment.REQUEST_CODE_CONFIRM:

                // Result 601 shows a cancellable progress dialog and refetches the ad; 602 also
                // carries an order id, kept in the static orderId so callbackGetAdComplete can
                // request that order after the refetch.
                if (resultCode == ActivityConfirmPayment.RESULT_UPDATE){

                    ManagerProgressDialog.showProgressBar(this, R.string.title_update_load, true);
                    responseUpdateCurrentAd(currentAd.getServerId());

                }else if (resultCode == ActivityConfirmPayment.RESULT_ORDER){

                    // data is read without a null check here, so a 602 result has to come with
                    // extras holding KEY_ORDER_ID.
                    Bundle bundle = data.getExtras();
                    orderId = bundle.getLong(ActivityConfirmPayment.KEY_ORDER_ID);
                    responseUpdateCurrentAd(currentAd.getServerId());

                }
                break;
        }


        // The superclass is called after the switch so fragments still get their own results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Обрабатываем результат на дотуп к номеру
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grant array means the request was cancelled; the permission is checked once
            // more before ACTION_CALL is started.
            case REQUEST_CODE_CALL_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0

                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // ACTION_CALL needs CALL_PHONE, so the call starts only after this second
                    // check succeeds.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(callIntent);
                    }

                }
                // Other request codes are ignored.
                return;
            }
        }
    }

    /**
     * Проверяет какой интерфейс нужно назначить в зависимости от пользователя
     **/
    private void checkInterface() {

        // Разное поведение в зависимости авторизован пользователь или нет
        if (ManagerApplication.getInstance().isAuthUser()) {

            // For a signed-in viewer an ad without a seller record leaves every button at its
            // layout default; otherwise the online indicator is set and the seller's user id is
            // compared with the signed-in user's to pick the owner or buyer layout.
            if (currentAd.getClubable() != null) {

                ((AvatarIndicator) findViewById(R.id.avatar_indicator)).checkIndicator(currentAd.getClubable().isOnsite());

                // Если объявление моё
                if (currentAd.getClubable().getUserpaspId() == ManagerApplication.getInstance().getUserPaspId()) {

                    // Интерфейс моего объявления
                    initInterfaceMyAd();

                    // Если объявление пользователя объявление
                } else {

                    // Интерфейс авторизированого пользователя
                    initInterfaceAdAuthUser();

                }

            }

            // Если пользователь не авторизирован
        } else {

            // A signed-out viewer gets only the buy-online visibility decision.
            checkBtnBuyOnLine();

        }

    }

    /**
     * Decides whether the buy-online button is shown: hidden when the ad has an external url,
     * hidden when nosafe is 0, and for nosafe 1 shown only when online is 1. Example: empty url,
     * nosafe 1, online 1 gives VISIBLE; empty url, nosafe 1, online 0 gives GONE. Any other nosafe
     * or online value leaves the current visibility as it is.
     */
    private void checkBtnBuyOnLine(){

        if (!TextUtils.isEmpty(currentAd.getUrl())){
            findViewById(R.id.btn_buy_online).setVisibility(View.GONE);

        }else {


            // Если продкат безопасный
            if (currentAd.getNosafe() == 0){


                findViewById(R.id.btn_buy_online).setVisibility(View.GONE);

                // Если продкат не безопсный
            }else if (currentAd.getNosafe() == 1){


                // Если продукт находится онлайн
                if (currentAd.getOnline() == 1){


                    findViewById(R.id.btn_buy_online).setVisibility(View.VISIBLE);


                    // Если продкт находится с продавцом
                }else if (currentAd.getOnline() == 0){

                    findViewById(R.id.btn_buy_online).setVisibility(View.GONE);

                }

            }


        }



    }

    /**
     * Инициализация УИ
     */
    private void initInterface() {

        // Views are looked up again on every call, because onActivityResult calls this method
        // again after it reloads currentAd.
        imgEmptyGallery = (ImageView)findViewById(R.id.image_empty_gallery);
        viewPager = (ViewPager) findViewById(R.id.galery);
        buttonCancelContact = (TextView)findViewById(R.id.cancel_contact);
        buttonBookmark = (ImageView)findViewById(R.id.btn_bookmarks);

        // The pager and the other two buttons send clicks to this activity's onClick; the page
        // images do the same through ScreenSlidePageFragment.
        viewPager.setOnClickListener(this);
        buttonCancelContact.setOnClickListener(this);
        buttonBookmark.setOnClickListener(this);

        // The bookmark icon and the save-ad colour follow the stored flags; false keeps
        // updateSaveAd from showing its toast during setup.
        updateBookmark();
        updateSaveAd(false);

        titleActionBar = (TextView)findViewById(R.id.title_action_bar);
        textViewCategory = (TextView)findViewById(R.id.title_category);
        textViewTovar = (TextView)findViewById(R.id.title_tovar);

        titleActionBar.setText(currentAd.getTitle());

        textViewBody = (TextView)findViewById(R.id.title_body);
        textViewPrice = (TextView)findViewById(R.id.title_price);
        textViewPublicationDate = (TextView)findViewById(R.id.title_publicate_date);
        containerAtrValues = (LinearLayout)findViewById(R.id.container_atr_values);

        textViewTovar.setText(currentAd.getTitle());
        // The raw price is written first; during onCreate initInterfaceInformation replaces it
        // with getPriceText(), while after an edit result only this value is shown.
        textViewPrice.setText(currentAd.getPrice() + "");
        textViewPublicationDate.setText(currentAd.getPubDate());

        // The category id is stored as the title view's tag.
        findViewById(R.id.title_category).setTag(currentAd.getCategory());



    }

    /**
     * Инициализация информации объявления
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initInterfaceInformation() {

        // When the category is not stored locally, the category text keeps its layout default.
        if (currentCategory != null) {
            textViewCategory.setText(currentCategory.getTitle());
        }
        textViewTovar.setText(currentAd.getTitle());
        textViewBody.setText(currentAd.getBody());
        textViewPrice.setText(currentAd.getPriceText());
        textViewPublicationDate.setText(currentAd.getPubDate());

        titleActionBar.setText(currentAd.getTitle());

        String addr = currentAd.getAddress();

        if (currentAd.getDistrict() != null && !currentAd.getDistrict().getTitle().equals("")) {


            if (TextUtils.isEmpty(addr)) {
                addr = currentAd.getDistrict().getTitle();
            } else {
                addr = currentAd.getDistrict().getTitle() + ", " + addr;
            }

        }

        if (currentAd.getRegion() != null && !currentAd.getRegion().getTitle().equals("")) {

            if (TextUtils.isEmpty(addr)) {
                addr = currentAd.getRegion().getTitle();
            } else {
                addr = currentAd.getRegion().getTitle() + ", " + addr;
            }


        }
        ((TextView) findViewById(R.id.title_address)).setText(addr);



        /// Подхватываем фотки
        setupGalery();

        // Инициализацим Adatrs
        initAdatrs();

        // Продавец
        try {

            // The whole seller block sits in a try, so an exception while filling it is printed
            // and onCreate still goes on with the remaining setup.
            Clubable seller = currentAd.getClubable();

            // Записываем данные продавца
            if (seller != null) {

                String fio = seller.getDisplayName();

                // A blank name shows a fallback string in italics; otherwise every pair of spaces
                // in the name is removed before display.
                if (TextUtils.isEmpty(fio)) {
                    TextView titleName = ((TextView) findViewById(R.id.title_name_cubable));
                    titleName.setTypeface(null, Typeface.SANS_SERIF.ITALIC);
                    titleName.setText(R.string.title_no_name);
                } else {
                    ((TextView) findViewById(R.id.title_name_cubable)).setText(fio.replace("  ", ""));
                }

                // Рейтинг продавца
                if (seller.getRating() > 0) {
                    // A positive rating is shown with one decimal and the English locale, so the
                    // separator is always a dot; for example 3.14159 becomes "3.1" and 4.0 becomes
                    // "4.0".
                    String rating = String.format(Locale.ENGLISH, "%.1f", seller.getRating());
                    ((TextView) findViewById(R.id.seller_rating)).setText(rating);
                } else {
                    // A rating of zero or below hides the rating block and shows the verified
                    // badge instead; the page dots are then added using the photos that
                    // setupGalery has already loaded.
                    findViewById(R.id.container_raiting).setVisibility(View.GONE);
                    findViewById(R.id.seller_verified).setVisibility(View.VISIBLE);
                }

                // Выводим число страниц
                setupGaleryNumberPages();

                // Аватар продавца
                ImageView avatar = (ImageView) findViewById(R.id.img_avatar);
                // The avatar is loaded only when the seller has a url; the placeholder is shown
                // while loading and on error.
                if (currentAd != null && seller != null && !TextUtils.isEmpty(seller.getUrlAvatar())) {
                    Picasso.with(this)
                            .load((seller.getUrlAvatar()))
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .into(avatar);
                }

            } else {
                // With no seller the name, rating, avatar and page dots are all left as they are
                // in the layout.
                Log.e("TAG", "Нет продавца");
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Инициализация информации статистики объявления
     */
    private void initInterfaceStatisticInformation(){

        // Also called by callbackSaveAd and callbackSendGetPhone after they change the counters,
        // so it only sets texts and never adds views.
        if (currentAd != null) {

            // Количество избранное
            ((TextView) findViewById(R.id.activity_ad_savead)).setText("" + currentAd.getStatCountSaveAd());
            // Сколько человек сохранили в избранном
            ((TextView) findViewById(R.id.title_stat_count_people)).setText(String.format(getString(R.string.title_stat_count_saved), currentAd.getStatCountSaveAd()));
            // Cколько раз просмотрели, сколько просмотрели сегодня
             ((TextView) findViewById(R.id.title_looped_pooped)).setText(String.format(getString(R.string.title_stat_looped_pooped), currentAd.getViews(), currentAd.getDayView()));
            // ID объявления
             ((TextView) findViewById(R.id.title_stat_id_ad)).setText(String.format(getString(R.string.title_stat_id), currentAd.getServerId()));
            // Дата публикации
            ((TextView) findViewById(R.id.title_stat_publish)).setText(getString(R.string.title_stat_publish) + " " + currentAd.getPubDate());
            // Сколько было обращений по этому телефону, сколько сегодня
            if (currentAd.getClubable() != null)
                ((TextView) findViewById(R.id.title_stat_phone)).setText(String.format(getString(R.string.title_stat_phone),currentAd.getStatPhoneAll(), currentAd.getStatPhoneNow() ));

        }


    }

    /**
     * Инициализация типов лейм
     */
    private void initInterfaceClaimTypesToDialog(){

        if (currentAd != null) {

            // Complaint types stored for this ad are sorted by value in descending,
            // case-insensitive text order (rhs compared with lhs). Example: values "0", "2", "1"
            // come out as "2", "1", "0", so the "0" row that opens the full form sorts last among
            // single digits.
            List<ClaimType> list = ClaimType.getAllByAdId(currentAd.getServerId());

            // Сортировка
            Collections.sort(list, new Comparator<ClaimType>() {
                @Override
                public int compare(ClaimType lhs, ClaimType rhs) {
                    return rhs.getValue().compareToIgnoreCase(lhs.getValue());
                }
            });

            LinearLayout container = (LinearLayout)findViewById(R.id.container_claim);

            for (int i = 0; i < list.size(); i++){

                ClaimType c = list.get(i);
                // Each row carries its ClaimType value as tag and shares onClickItemClaim as its
                // listener.
                View view = inflater.inflate(R.layout.item_claim_ad, null);
                view.setTag(c.getValue());
                view.setOnClickListener(onClickItemClaim);
                ((TextView)view.findViewById(R.id.title)).setText(c.getText());
                // The last row hides its divider so the list has no line under its final item.
                if (i == (list.size()-1)){
                    view.findViewById(R.id.line_bottom).setVisibility(View.GONE);
                }
                // Rows are appended on each call, so calling this method twice would list every
                // type twice.
                container.addView(view);

            }

        }

    }

    /**
     * Инициализация списка параметров
     */
    private void initAdatrs(){
        // Any exception while building the rows is printed, and the check below that hides an
        // empty section still runs.
        try {
            // Maps a select attribute's view value to the sub-options of the option chosen, so
            // that a later SUBSELECT attribute whose depend names it can find its title. This
            // works only when the parent select comes earlier in atrValueArray.
            Map<String, ArrayList<Option>> selects = new HashMap<>();

            // Словарь атрибутов сгруппированный по id группы
            Map<Integer, StringBuilder> adatrsGroup = new HashMap<>();
            // Keeps the Adclass of the last attribute that has an Adatr; group rows are added only
            // for that class.
            Adclass adClass = null;

            // Если пришли еще атрибуты то добавляем
            if (atrValueArray != null && atrValueArray.size() != 0) {

                // Null entries and entries without an Adatr are skipped.
                for (int i = 0; i < atrValueArray.size(); i++) {

                    AtrValue atrValue = atrValueArray.get(i);
                    if (atrValue != null) {
                        if (atrValue.getAdatr() != null) {

                            long parentId = atrValue.getAdatr().getParentId();
                            adClass = atrValue.getAdatr().getAdclass();
                            // Grouped attributes get no row of their own: their titles are joined
                            // per group id, e.g. "Wifi, Parking, ", and become one row per group
                            // after the loop, trailing comma included.
                            if (atrValue.getAdatr().getGroupId() != 0){
                                if (atrValue.getAdatr().getGroupId() != 0) {
                                    StringBuilder b = adatrsGroup.get((int) atrValue.getAdatr().getGroupId());
                                    if (b == null) {
                                        b = new StringBuilder();
                                    }
                                    b.append(atrValue.getAdatr().getTitle() + ", ");
                                    adatrsGroup.put((int) atrValue.getAdatr().getGroupId(), b);
                                }
                            }else {

                                // Ищем родительский
                                Adatr parent;
                                AdValue adValue;

                                // Options come from the parent Adatr's atts when parentId is set
                                // and that parent is stored locally; otherwise from the
                                // attribute's own atts.
                                if (parentId != 0){

                                    parent = Adatr.find(Adatr.class, parentId);

                                    if (parent != null){

                                        adValue = ManagerXmlParser.parseAtts(parent.getAtts(), parent);
                                    }else {
                                        adValue = ManagerXmlParser.parseAtts(atrValue.getAdatr().getAtts(), atrValue.getAdatr());
                                    }

                                }else {
                                    adValue = ManagerXmlParser.parseAtts(atrValue.getAdatr().getAtts(), atrValue.getAdatr());
                                }

                                // value stays empty for other edit types, unmatched options or a
                                // null AdValue, and addRowAdatr then adds no row.
                                String value = "";
                                if (adValue != null) {
                                    // Errors in matching are caught per attribute, so one bad
                                    // attribute blanks only its own value and the loop goes on.
                                    try {
                                        // Если это выпадающий список, ищем элемент в списке
                                        if (adValue.getView().getTypeEdit() == TypeAdValue.TypeEdit.MULTISELECT || adValue.getView().getTypeEdit() == TypeAdValue.TypeEdit.SELECT) {

                                            SelectOption selectOption = adValue.getOption();
                                            Option option = null;

                                            // For SELECT and MULTISELECT the stored value is
                                            // compared with each option's value; when several
                                            // match, the last one wins.
                                            if (selectOption.getListOptions() != null && selectOption.getListOptions().size() > 0) {
                                                for (int y = 0; y < selectOption.getListOptions().size(); y++) {
                                                    if (selectOption.getListOptions().get(y).getValue().equals(atrValue.getValue())) {
                                                        option = selectOption.getListOptions().get(y);
                                                    }
                                                }
                                            }

                                            // A chosen option with a non-empty sub-select records
                                            // its options under this view's value for later
                                            // SUBSELECT attributes, then its title becomes the
                                            // shown value.
                                            if (option != null) {

                                                // SUBSELECT
                                                if (option.getSubSelect() != null){
                                                    if (option.getSubSelect().getListOptions().size() > 0){
                                                        selects.put(adValue.getView().getValue(), option.getSubSelect().getListOptions());
                                                    }
                                                }
                                                value = option.getTitle();
                                            }

                                            // SUBSELECT
                                        } else if (adValue.getView().getTypeEdit() == TypeAdValue.TypeEdit.SUBSELECT) {

                                            // A SUBSELECT resolves its value only from options
                                            // recorded by its parent earlier in this loop;
                                            // otherwise the value stays empty and no row is added.
                                            if (selects.containsKey(adValue.getView().getDepend())){

                                                ArrayList<Option> options = selects.get(adValue.getView().getDepend());
                                                if (options != null && options.size()>0){
                                                    for (int y = 0; y < options.size(); y++){
                                                        if (options.get(y).getValue().equals(atrValue.getValue())){
                                                            value = options.get(y).getTitle();
                                                        }
                                                    }
                                                }

                                            }

                                        }else if (adValue.getView().getTypeEdit() == TypeAdValue.TypeEdit.INTEGER || adValue.getView().getTypeEdit() == TypeAdValue.TypeEdit.DOUBLE){

                                            // Numbers get the postfix after a space, e.g. value
                                            // "120" with postfix "kg" gives "120 kg"; without a
                                            // postfix the raw value is shown.
                                            if (adValue.getView().getPostfix() != null){
                                                value = atrValue.getValue() + " " + adValue.getView().getPostfix();
                                            }else {
                                                value = atrValue.getValue();
                                            }

                                        }

                                    }catch (Exception e){
                                        // The value is cleared so that a partly built text is not
                                        // shown.
                                        Log.e("TAG", "ERROR ADATR!!");
                                        value = "";
                                    }

                                }
                                // Добавляем элемент в макет
                                addRowAdatr(atrValue.getAdatr().getTitle(), value, 0);

                            }

                        }
                    }

                }

            }



            // Добавляем группы

            if (adClass != null){

                // Groups are added in the order AdatrGroup.findByAdClass returns them; a group
                // with no collected titles adds no row, and its server id becomes the row title's
                // tag.
                if (adClass != null){

                    List<AdatrGroup> adatrGroups = AdatrGroup.findByAdClass(adClass.getId());
                    for (AdatrGroup adatrGroup: adatrGroups){

                        StringBuilder b = adatrsGroup.get((int) adatrGroup.getServerId());
                        if (b != null) {
                            addRowAdatr(adatrGroup.getTitle(), b.toString(), adatrGroup.getServerId());
                        }

                    }

                }
            }

            // Свободные атрибуты
            List<FreeAtrValue> freeAtrs = FreeAtrValue.getByAd(currentAd);
            // Free attributes come after the typed ones and the groups; titles and values are
            // trimmed, and blank values are skipped.
            if (freeAtrs != null && freeAtrs.size() > 0){

                for (int f = 0; f < freeAtrs.size(); f++){
                    FreeAtrValue freeAtrValue = freeAtrs.get(f);
                    if (!freeAtrValue.getValue().trim().equals("")){
                        addRowAdatr(freeAtrValue.getTitle().trim() + DOTS, freeAtrValue.getValue().trim(), 0);
                    }
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // Если нет ниодного атрибута, скрываем заголовок
        if (containerAtrValues.getChildCount() == 0){
            // When no row was added at all, the whole attribute section including its heading is
            // hidden.
            findViewById(R.id.container_filter_views).setVisibility(View.GONE);
        }

    }

    /**
     * Добавляем элемент атрибута в макет
     */
    private void addRowAdatr(String titleText, String valueText, long serverId){

        // A row is added only when both title and value are non-empty, which is what filters out
        // attributes that could not be resolved.
        if (!TextUtils.isEmpty(valueText) && !TextUtils.isEmpty(titleText)) {
            LinearLayout row = (LinearLayout) inflater.inflate(R.layout.item_atr_value, null);
            LayoutedTextView title = (LayoutedTextView) row.findViewById(R.id.atr);
            TextView value = (TextView) row.findViewById(R.id.value);
            value.setText(valueText);
            // The title is padded with DOTS so the dots run from the title toward the value;
            // postCreateTitleAttr later removes lines made only of dots.
            title.setText(titleText + DOTS);
            // serverId is 0 for single attributes and the group's server id for group rows.
            title.setTag(serverId);

            // Слушатель для проверки выделения точек
            title.setOnLayoutListener(new LayoutedTextView.OnLayoutListener() {

                // Line count from the previous layout pass of this title; the trim is posted only
                // when the count changes, which keeps repeated layout passes from posting it again
                // and again.
                private int lastCount = 0;

                @Override
                public void onLayouted(TextView view) {

                    int lineCount = view.getLineCount();
                    if (lastCount != lineCount) {
                        postCreateTitleAttr(view);
                    }
                    lastCount = lineCount;
                }
            });

            // Rows are appended in call order, which is the order initAdatrs walks the attributes.
            containerAtrValues.addView(row);
        }

    }

    /**
     * Назначение интерфейса для моего объявления
     */
    private void initInterfaceMyAd() {
        // Owner layout: buyer actions are hidden, and the status panel and the button that opens
        // the owner's action panel are shown.
        findViewById(R.id.btn_report).setVisibility(View.GONE);
        findViewById(R.id.btn_buy_online).setVisibility(View.GONE);
        buttonBookmark.setVisibility(View.GONE);
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        findViewById(R.id.btn_contact_online).setVisibility(View.GONE);
        findViewById(R.id.btn_another).setVisibility(View.VISIBLE);

        // Показываем активити с статусами
        findViewById(R.id.container_ad_status).setVisibility(View.VISIBLE);
        // Скрываем кнопу назначить свою цену
        findViewById(R.id.btn_offer_my_price).setVisibility(View.GONE);

        // Тут проверяем какой Инетерфейс

        if (currentAd != null) {

            // Status 1 and 2 each set their own status text; status 101 also hides the owner
            // action button, and other statuses keep the layout text.
            if (currentAd.getStatus() == 1) {
                // Показываем покупателя
                ((TextView) findViewById(R.id.title_ad_status)).setText(R.string.title_buyer);
            } else if (currentAd.getStatus() == 2) {
                // Показываем покупателя и показываем короший статус
                ((TextView) findViewById(R.id.title_ad_status)).setText(R.string.title_buyer_complete);

            }else if(currentAd.getStatus() == 101){
                findViewById(R.id.btn_another).setVisibility(View.GONE);
            }

        }


    }

    /**
     * Назначеине интерфейса для пользователя
     */
    private void initInterfaceAdAuthUser() {

        // Проверяем получим статус кнопки купить на сервисе
        checkBtnBuyOnLine();

        // Logs the values that decide the buttons below.
        Log.i("TAG", "Настройка интерфейса авторизованного пользователя: NOSAFE: "+currentAd.getNosafe()+ "  ONLINE: "+currentAd.getOnline()+"   PAYED: "+currentAd.getPayed() +"   url: "+currentAd.getUrl());

        // payed of 1 or more dims the offer-price button to half alpha and makes it not clickable,
        // hides buy-online and shows the prepayment button; otherwise the offer button is made
        // fully opaque and prepayment is hidden.
        if (currentAd.getPayed() >= 1) {
            //Покупатель
            ((TextView) findViewById(R.id.title_ad_status)).setText(R.string.title_pre_purchase);
            View btnOrder = findViewById(R.id.btn_offer_my_price);

            btnOrder.setAlpha(0.5F);
            btnOrder.setClickable(false);

            findViewById(R.id.btn_buy_online).setVisibility(View.GONE);
            findViewById(R.id.btn_prepayment).setVisibility(View.VISIBLE);

        } else {
            // Если нет заказов то отображаем кнопку
            findViewById(R.id.btn_offer_my_price).setAlpha(1);
            findViewById(R.id.btn_prepayment).setVisibility(View.GONE);
        }


    }

    /**
     * Добавление обсервеоров в приложения
     */
    private void addObservers() {
        // ManagerOrders will call update() on this activity until onDestroy removes it.
        ManagerOrders.getInstance().addObserver(this);
    }

    /**
     * Проверяет написание на выделение точек
     **/
    private void postCreateTitleAttr(final TextView title) {

        // Posted so it runs after layout, when getLayout() returns a laid-out text. If the last
        // line starts with a dot it holds only leader dots, so the text is cut at that line's
        // start, the line count is cut by one, and the check runs again.
        title.post(new Runnable() {
            @Override
            public void run() {

                // Single-line titles need no trimming; the recursion also stops here once only one
                // line is left.
                if (title.getLayout().getLineCount() > 1) {
                    // Character offset where the last line begins; txt.substring from there is the
                    // last line's text.
                    int lastLineStart = title.getLayout().getLineStart(title.getLayout().getLineCount() - 1);

                    String txt = title.getText().toString();
                    String lastLine = txt.substring(lastLineStart, txt.length());

                    if (!TextUtils.isEmpty(lastLine)) {

                        if (".".equals(lastLine.substring(0, 1))) {

                            title.setLines(title.getLayout().getLineCount() - 1);
                            title.setText(txt.substring(0, lastLineStart));
                            postCreateTitleAttr(title);

                        } else {
                            // When the last line starts with title text, the view is fixed to its
                            // current line count so the dots fill the last line.
                            title.setLines(title.getLayout().getLineCount());
                        }

                    }
                }

            }
        });

    }

    /**
     * Logs the line count and each line's start offset of a laid-out TextView; it needs
     * getLayout() to be non-null.
     */
    private void readTextView(TextView textView){

        Log.e("TAG", "********************************************************");
        Log.v("TAG", "Read textView count line: "+textView.getLayout().getLineCount()+ "  "+textView.getText());

        for (int i = 0; i < textView.getLayout().getLineCount(); i++){

            int lineStart = textView.getLayout().getLineStart(i);

            Log.i("TAG", "Line: "+i+"  lineStart: "+lineStart);

        }

        Log.e("TAG", "********************************************************");

    }

    /**
     * Проверка загрузки точек
     */
    private void checkLoadLocations() {

        // Есть ли конторы
        if (!TextUtils.isEmpty(currentAd.getLocations())) {

            int countExist = 0;
            // Locations are stored as ';'-separated numeric server ids; Long.parseLong throws on
            // any piece that is not a number.
            String [] arr = currentAd.getLocations().split(";");

            for (String s:arr){
                // Each id is looked up locally and the ones found are logged.
                Contur c = Contur.find(Contur.class, Long.parseLong(s));
                if (c != null){
                    Log.e("TAG", "Set contur: "+c.getTitle());
                }

            }

            if (countExist == 0 || countExist != arr.length){
                // The id string is sent to the server unchanged, and callbackGetLocations draws
                // the rows it returns.
                responseGetLocations(currentAd.getLocations());
            }

        }

    }

    private void drawLocations(List<Contur> list){

        LayoutInflater inflater = LayoutInflater.from(this);

        LinearLayout containerLocations = (LinearLayout)findViewById(R.id.container_locations);

        for (Contur c: list){
            View row = inflater.inflate(R.layout.item_location_description_ad, null);
            // Each row keeps the Contur's server id as its tag and shows its title; rows are
            // appended on every call.
            row.setTag(c.getServerId());
            row.findViewById(R.id.btn_location).setOnClickListener(onClickAdLocation);
            ((TextView)row.findViewById(R.id.title)).setText(c.getTitle());
            containerLocations.addView(row);

        }
    }

    /**
     *
     *   Список фото
     */
    private List<ItemGalery> photos;

    private void setupGalery() {
        // Photos are the gallery items stored for this ad; setupGaleryNumberPages reads the same
        // list afterwards.
        photos = ItemGalery.getItemsByParent(currentAd);


        // Если нет заглушку
        if (photos.size() == 0) {
            // With no gallery items the ad's big picture url is loaded into the placeholder image,
            // which shows placeholder_ad while loading and on error.
            imgEmptyGallery.setVisibility(View.VISIBLE);

            Picasso.with(imgEmptyGallery.getContext())
                    .load(Uri.parse(currentAd.getPictureUrlBig()))
                    .placeholder(R.drawable.placeholder_ad)
                    .error(R.drawable.placeholder_ad)
                    .into(imgEmptyGallery);

        } else {
            imgEmptyGallery.setVisibility(View.GONE);
            // FragmentStatePagerAdapter keeps only pages near the current one as live fragments,
            // so large galleries do not hold every image view at once.
            viewPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager(), photos));
            viewPager.setCurrentItem(0, false);

            // Only onPageSelected does anything; it records the position for openActivityGalery.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                }

                @Override
                public void onPageSelected(int position) {

                    // Updated only when the user changes page, so a never-swiped gallery stays at
                    // page 0.
                    positionCurrentPhoto = position;

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

            });
        }
        // Runs for both branches, so the gallery screen opens on the first photo until the user
        // swipes.
        positionCurrentPhoto = 0;


    }


    /**
     * Устанавливаем число страничек
     */
    private void setupGaleryNumberPages() {
        // One circle per photo, only when there are at least two photos; with three photos three
        // circles are added.
        if (photos.size() > 1) {
            LinearLayout containerNumbers = (LinearLayout) findViewById(R.id.container_number_pager);
            for (int i = 0; i < photos.size(); i++) {
                ImageView view = new ImageView(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are given in raw pixels, 5 on each side.
                lp.setMargins(5, 0, 5, 0);
                view.setLayoutParams(lp);
                view.setImageResource(R.drawable.shape_circle);
                containerNumbers.addView(view);
            }
        }
    }

    // ПЕРЕХОД НА ДРУГИЕ АКТИВИТИ
    @Override
    public void update(Observable observable, Object data) {

        // Called by ManagerOrders; data has to be an ObserverObjectCalling or the cast throws.
        if (data != null) {
            ObserverObjectCalling obj = (ObserverObjectCalling) data;
            // Открыть заказ
            if (obj.getTag() == 140L) {
                // Only tag 140 is acted on: it opens ActivityOrder with the notified id as
                // "orderId".
                Intent intent = new Intent(this, ActivityOrder.class);
                intent.putExtra("orderId", obj.getId());
                startActivity(intent);
            }
        }


    }





    private void openActivityChat() {

        // When opened from a chat, finishing shows that chat again instead of starting another
        // chat screen.
        if (isOpenFromActivityChat) {
            finish();
        } else {

            // Signed-out users get a notice instead of a chat.
            if (!ManagerApplication.getInstance().isAuthUser()) {

                ManagerApplication.getInstance().showToast(R.string.message_please_auth);

            } else {

                // The chat is opened for this ad by reason type and ad server id, and the seller
                // is set as the current chat partner again before it starts.
                Intent intent = new Intent(this, ActivityChat.class);
                intent.putExtra("reason_type", Chat.REASON_TYPE.AD);
                intent.putExtra("reason", currentAd.getServerId());
                ManagerChats.getInstance().setCurrentClubable(currentAd.getClubable());
                startActivity(intent);

            }

        }

    }

    // Открываем адресс точки объявления
    private void openActivityLocation(Contur contur) {

        // Если координаты не заданы
        if (currentAd.getLat() == 0 && currentAd.getLon() == 0){

            // The ad's own coordinates are used; both being 0 is treated as not set.
            ManagerApplication.getInstance().showToast(R.string.message_not_set_location);

        }else {

            Intent i = new Intent(this, ActivityLocation.class);
            i.putExtra(ActivityLocation.KEY_EXTRA_LATITUDE, currentAd.getLat());
            i.putExtra(ActivityLocation.KEY_EXTRA_LONGITUDE, currentAd.getLon());
            i.putExtra(ActivityLocation.KEY_EXTRA_TOVAR_TITLE, currentAd.getTitle());
            // The Contur supplies only its parent name as the address title.
            i.putExtra(ActivityLocation.KEY_EXTRA_ADRESS_TITLE, contur.getParentname());
            startActivity(i);

        }

    }




    private void openActivityGalery() {
        Intent intent = new Intent(this, ActivityGalery.class);
        intent.putExtra(ActivityGalery.KEY_PARENT, currentAd.getServerId());
        // Passes the current page so the full gallery opens on the photo the user was looking at.
        intent.putExtra(ActivityGalery.PHOTO_NUMBER, positionCurrentPhoto);
        startActivity(intent);
        // Must run right after startActivity to replace the default transition.
        overridePendingTransition(R.anim.flip_right_in, R.anim.flip_left_out);
    }

    private void openActivityClaim(){
        // Closes the complaint panel first so it is gone when the user comes back from the form.
        onClickCloseClaim(null);
        Intent intent = new Intent(this, ActivityClaim.class);
        intent.putExtra(ActivityClaim.KEY_AD_ID, currentAd.getServerId());
        startActivity(intent);
    }

    private void openActivityGraphics() {
        Intent intent = new Intent(this, ActivityPeriods.class);
        intent.putExtra(Constants.EXTRA_KEY_AD_SERVER_ID, currentAd.getServerId());
        startActivity(intent);
    }

    private void openActivityEdit(){

        Intent intent = new Intent(this, ActivityNewAd.class);
        // Passes the local record id from getId(), not the server id; the result comes back as
        // request 100.
        intent.putExtra(ActivityNewAd.KEY_AD_LOCAL_ID, currentAd.getId());
        startActivityForResult(intent, ActivityMyListAd.REQUEST_CODE_UPDATE);

    }

    private void openActivityCall(int idRoom, int typeChat, int chatId) {
        // The room id is passed as its decimal string.
        ManagerChats.connectToRoom(this, String.valueOf(idRoom), typeChat, chatId);

    }

    private void openBrowserSharing(String url){
        // When no app can open the url the exception is printed and nothing else happens.
        try {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);

        }catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    private void openActivityMain(){
        Intent intent = new Intent(this, ActivityMain.class);
        // Opens the main list for this ad's category server id, stored on the ad itself.
        intent.putExtra(ActivityMain.KEY_CATEGORY, currentAd.getCategory());
        startActivity(intent);
    }

    // LISTENERS

    public void onClickBack(View view) {
        onBackPressed();

    }

    @Override
    public void onBackPressed() {



        // Back hides one overlay at a time: the complaint panel first, then the contact panel;
        // only when both are hidden does it leave.
        if (containerViolation.getVisibility() == View.VISIBLE) {
            containerViolation.setVisibility(View.GONE);
        } else if (containerShowContact.getVisibility() == View.VISIBLE) {
            containerShowContact.setVisibility(View.GONE);
        } else {

            // After a confirmed status change the caller receives result 250.
            if (isChangeStatusAd){
                setResult(ActivityMyListAd.RESULT_CODE_UPDATE_ALL_OK);
                finish();
            }


            // Сбрасываем таймер сообщений
            ManagerChats.getInstance().resetTimerNumMessage();

            // The message-count timer is reset before the activity is left.
            super.onBackPressed();
        }
    }

    public void onClickCategory(View view) {

        // Every listed origin except the main screen starts ActivityMain for this category; if no
        // flag is set nothing happens.
        if (isOpenFromActivityChat){
            Log.e("TAG", "Open from chat");
            openActivityMain();
        }else if(isOpenFromActivityListAd){
            Log.e("TAG", "Open from list ad");
            openActivityMain();
        }else if(isOpenFromActivityOrder){
            Log.e("TAG", "Open from activity order");
            openActivityMain();
        }else if(isOpenFromActivitySeller){
            Log.e("TAG", "Open from description seller");
            openActivityMain();
        }else if(isOpenFromActivityMyBookmarks){
            Log.e("TAG", "Open from my bookmarks");
            openActivityMain();
        }else if (isOpenFromActivityMain){

            // From the main screen the category id is returned as the result code, cast from Long
            // to int, and the screen closes.
            setResult((int) (long) currentAd.getCategory());
            finish();

        }

    }

    public void onClickCubable(View view) {

        // Opens the seller screen with the seller's online state and server id; nothing happens
        // without a seller record.
        if (currentAd != null) {
            if (currentAd.getClubable() != null) {
                Intent intent = new Intent(this, ActivitySeller.class);
                intent.putExtra(ActivitySeller.KEY_SELLER_STATUS, currentAd.getClubable().isOnsite());
                intent.putExtra(ActivitySeller.KEY_SELLERID, currentAd.getClubable().getServerId());
                startActivity(intent);
            }
        }

    }

    public void onClickOfferMyPrice(View view) {
        // Only a signed-in user starts the offer screen; a completed offer opens the chat through
        // onActivityResult.
        if (ManagerApplication.getInstance().isAuthUser(true)) {
            Intent intent = new Intent(this, ActivityOfferMyPrice.class);
            intent.putExtra(Constants.EXTRA_KEY_AD_SERVER_ID, currentAd.getServerId());
            startActivityForResult(intent, REQUEST_CODE_OFFER_MY_PRICE);

        }

    }

    public void onClickPrepayment(View view) {
        Log.e("TAG", "On click предоплачено");
    }

    public void onClickInsertMyPurchaseData(View view) {
        Log.i("TAG", "Ввести платежные данные");

    }

    public void onClickMessage(View view) {
        openActivityChat();

    }

    public void onClickCloseClaim(View view) {
        containerViolation.setVisibility(View.GONE);

    }

    public void onClickBuyOnline(View view) {

        if (ManagerApplication.getInstance().isAuthUser()) {

            // Logged as a purchase event before either path is taken.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.VALUE, "Buy online");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);

            // An external url opens in the browser; otherwise the in-app payment confirmation
            // starts with request 600, handled in onActivityResult.
            if (!TextUtils.isEmpty(currentAd.getUrl())){
                openBrowserSharing(currentAd.getUrl());
            }else {
                Intent intent = new Intent(this, ActivityConfirmPayment.class);
                intent.putExtra(ActivityConfirmPayment.KEY_AD_ID, currentAd.getServerId());
                startActivityForResult(intent, ActivityConfirmPayment.REQUEST_CODE_CONFIRM);
            }

        } else {

            ManagerApplication.getInstance().showToast(R.string.message_please_auth);

        }

    }

    public void onClickBtnReport(View view) {

        containerViolation.setVisibility(View.VISIBLE);

    }

    public void onClickContctOnline(View view) {


        containerShowContact.setVisibility(View.VISIBLE);


    }

    public void onClickShare(View view) {

        Log.e("TAG", "On lickShare");
        // Shows the share panel; its buttons call the InterfacePanelShare methods below and
        // onClickCancelDialogShare hides it.
        findViewById(R.id.container_share).setVisibility(View.VISIBLE);

    }

    @Override
    public void onClickFacebook(View v) {

        // Builds a share link that carries the ad's server id and opens it in the browser.
        openBrowserSharing("https://www.facebook.com/sharer.php?src=sp&u=https%3A%2F%2Fwww.board.example%2Fboard%2Fad%2F"+
        currentAd.getServerId()+".html&utm_source=share2");

    }

    @Override
    public void onClickVK(View v) {

        // The title and body go through Uri.encode so spaces and '&' in them do not break the
        // query string; the image link is built from the server id.
        openBrowserSharing("https://vk.com/share.php?url=https://www.board.example/board/ad/"+currentAd.getServerId()+".html&title="+
        Uri.encode(currentAd.getTitle())+"&description="+
        Uri.encode(currentAd.getBody())+"&image=http://www.board.example/res_ru/adgallery_"+
        currentAd.getServerId()+"_1.png&utm_source=share2");

    }

    @Override
    public void onClickTwitter(View v) {
        // Only the title is encoded; the ad's server id is inserted into an already encoded url
        // parameter.
        openBrowserSharing("https://twitter.com/intent/tweet?text="+
        Uri.encode(currentAd.getTitle())+"&url=https%3A%2F%2Fwww.board.example%2Fad%2F"+
        currentAd.getServerId()+"&hashtags=&utm_source=share2");
    }

    @Override
    public void onClickOdnoklasniki(View v) {

        // Same link scheme as the other share buttons: the server id is placed into an already
        // encoded url.
        openBrowserSharing("https://connect.ok.ru/dk?st.cmd=WidgetSharePreview&st.shareUrl=https%3A%2F%2Fwww.board.example%2Fboard%2Fad%2F"+
                currentAd.getServerId()+".html&utm_source=share2");

    }




    public void onClickCancelDialogShare(View view) {
        findViewById(R.id.container_share).setVisibility(View.GONE);
        Log.i("TAG", "On click cancekl");
    }

    public void onClickShowDialogAdAction(View v){
        Log.i("TAG", "On click cancel another");


        // Status 1 shows the active-ad actions and 2 the sales actions; for any other status the
        // panel opens with both parts as they were before.
        if (currentAd != null){

            View view = findViewById(R.id.container_action_my_ad);
            view.setVisibility(View.VISIBLE);

            // Управляем интерфейсом кнопок
            if (currentAd.getStatus() == 1){
                // Активно
                view.findViewById(R.id.container_active).setVisibility(View.VISIBLE);
                view.findViewById(R.id.container_sales).setVisibility(View.GONE);
            }else if(currentAd.getStatus() == 2){
                // В продаже
                view.findViewById(R.id.container_active).setVisibility(View.GONE);
                view.findViewById(R.id.container_sales).setVisibility(View.VISIBLE);
            }

        }
    }

    public void onClickCancelDialogMyAction(View view){
        findViewById(R.id.container_action_my_ad).setVisibility(View.GONE);
    }

    public void onClickDeleteAd(View view) {

        Log.i("TAG", "onClickDeleteAd");

        // The internet check comes first, so no dialog opens when offline.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {

            ManagerProgressDialog.showProgressBar(this, R.string.title_deleteng, false);
            // Sends status 3; callbackResponseChangeStatus then marks the stored ad with status 3
            // and leaves the screen.
            changeStatusCurrentAd(3);

        }

    }

    public void onClickCreateDraft(View view) {

        Log.i("TAG", "onClickCreateDraft");
        // Sends status 0 without a progress dialog; on success the edit screen opens.
        if (ManagerApplication.getInstance().isConnectToInternet(true)){
            changeStatusCurrentAd(0);
        }

    }

    public void onClickByToAkano(View view) {

        Log.i("TAG", "onClickByToAkano");
        // Sends status 2; on success the ad is refetched and the role-dependent views are redrawn.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.message_change_status, false);
            changeStatusCurrentAd(2);
        }

    }

    public void onClickBuyer(View view) {
        Log.i("TAG", "onClickBuyer");

        // Does the same as the status-2 button above.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.message_change_status, false);
            changeStatusCurrentAd(2);
        }

    }

    public void onClickContactPhone(View view){

        // Two-step contact: while the view does not hold a number starting with '+', a tap shows
        // the seller's phone and reports the request to the server; a later tap finds that number
        // in the view and calls it.
        TextView phoneNumberView = (TextView) findViewById(R.id.contact_phone);
        phoneNumber = phoneNumberView.getText().toString();

        // Проверяем номер или нет
        if (TextUtils.isEmpty(phoneNumber) || !phoneNumber.substring(0, 1).equals("+")){

            // Example: view text empty, seller phone "+123" → the view shows "+123" in black and
            // the next tap starts the call.
            phoneNumber = currentAd.getClubable().getPhone();

            // With no seller phone the view shows a grey italic fallback text and no request is
            // sent.
            if (TextUtils.isEmpty(phoneNumber)){
                phoneNumberView.setText(getString(R.string.title_no_phone));
                phoneNumberView.setTypeface(null, Typeface.SANS_SERIF.ITALIC);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.gray_chat_date_text));
            }else {
                phoneNumberView.setTypeface(null, Typeface.SANS_SERIF.NORMAL);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.black));
                phoneNumberView.setText(phoneNumber);
                // Отправляем запрос на получение  номера
                if (ManagerApplication.getInstance().isConnectToInternet(false)){
                    // The counters are raised only when callbackSendGetPhone sees a successful
                    // reply.
                    ManagerNet.responseAdGetPhone(callbackSendGetPhone, currentAd.getServerId());
                }

            }

        }else {


            // Below API 23 the permission is granted at install, so the call starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkCallPermission();
            }else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }


        }

    }

    public void onClickContactVideo(View view){
        // The view's tag holds the media type as an integer string; the video and audio buttons
        // differ only in that tag.
        responseMedia(Integer.parseInt(view.getTag().toString()));
    }

    public void onClickContactAudio(View view){
        responseMedia(Integer.parseInt(view.getTag().toString()));
    }

    public void onClickShowPeriods(View view){
        openActivityGraphics();
    }

    public void onClickBell(View view){

        // Toggles the saved state on the server; callbackSaveAd updates the flag, the counter and
        // the statistics texts.
        if (ManagerApplication.getInstance().isAuthUser()) {
            responseSaveAd();
        }else {
            ManagerApplication.getInstance().showToast(R.string.message_please_auth);
        }

    }

    @Override
    public void onClick(View v) {


        // Handles clicks from views registered with this activity: gallery images with id img, the
        // bookmark button and the contact panel's cancel button.
        switch (v.getId()) {

            case R.id.img:
                openActivityGalery();
                break;

            case R.id.btn_bookmarks:

                // The bookmark action checks getCurrentUserId() rather than isAuthUser().
                if (ManagerApplication.getInstance().getCurrentUserId() != 0) {
                    responseBookmark();
                } else {
                    ManagerApplication.getInstance().showToast(R.string.message_please_auth);
                }
                break;

            case R.id.cancel_contact:
                containerShowContact.setVisibility(View.GONE);
                break;
        }

    }

    private void updateBookmark(){
        // Picks the filled or outline bookmark icon from the stored flag.
        if (currentAd.isFavour()) {
            ((ImageView) findViewById(R.id.btn_bookmarks)).setImageResource(R.drawable.ic_bookmark_filled);
        } else {
            ((ImageView) findViewById(R.id.btn_bookmarks)).setImageResource(R.drawable.ic_bookmark);
        }
    }

    private void updateSaveAd(boolean isShowToast){

        // The icon is tinted with the primary colour when saved and grey otherwise; the toast is
        // shown only when the change came from a server reply.
        if (currentAd.isSavead()) {
            ((ImageView) findViewById(R.id.activity_ad_savead_img)).setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));

            if (isShowToast){
                ManagerApplication.getInstance().showToast(R.string.message_saved_add);
            }

        } else {
            ((ImageView) findViewById(R.id.activity_ad_savead_img)).setColorFilter(ContextCompat.getColor(this, R.color.light_charcoal));

            if (isShowToast){
                ManagerApplication.getInstance().showToast(R.string.message_saved_removed);
            }

        }

        ((TextView) findViewById(R.id.activity_ad_savead)).setText(""+currentAd.getStatCountSaveAd());

    }

    /**
     * Изменить статус объявления
     */
    private void changeStatusCurrentAd(int status){
        // Stored before the request, so the callback knows which status the reply confirms.
        lastChangeStatus = status;
        // The reply goes to callbackResponseChangeStatus.
        ManagerNet.responseAdChangeStatus(callbackResponseChangeStatus, currentAd.getServerId(), status);
    }

    /**
     * Обновить данные в активити о текущем объявлении, запрашивает данные с сервера
     */
    private void responseUpdateCurrentAd(long adId) {

        // The reply goes to callbackGetAdComplete, which dismisses any progress dialog.
        ManagerNet.responseGetAd(callbackGetAdComplete, adId);

    }

    /**
     * Запрос на добавление объявления в закладки
     */
    private void responseBookmark() {
        // The reply goes to callbackBookmark, which sets the favour flag and saves it.
        ManagerNet.responseAdToBookmarks(callbackBookmark, currentAd.getServerId());
    }

    /**
     *
     * Заказываем запрос на запись объявления в Сохраненное
     */
    private void responseSaveAd(){
        // The reply goes to callbackSaveAd.
        ManagerNet.responseAdToSaveAds(callbackSaveAd, currentAd.getServerId());
    }

    private void responseMedia(int typeMedia) {

        try {
            // Any exception, including one from a missing seller record, is caught and ignored,
            // and no call starts.
            ManagerChats.getInstance().createMessageVideoChat(callbackMedia,
                    typeMedia,
                    currentAd.getServerId(),
                    currentAd.getClubable().getUserpaspId(),
                    Chat.REASON_TYPE.AD.getNumber(), 0);
        }catch (Exception e){

        }


    }

    /**
     *
     *
     * Отправляем запрос на получение обектов точек
     */
    private void responseGetLocations(String ids){
        // ids is the ';'-separated string from the ad; callbackGetLocations draws the result.
        ManagerNet.responseConturById(callbackGetLocations, ids);
    }

    /**
     * CALLBACKS
     */
    // Полное обновление объявления с сервера
    private Handler callbackGetAdComplete = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Скрываем окно загрузки
            ManagerProgressDialog.dismiss();

            // The parsed ad replaces currentAd in memory only, and only the role-dependent buttons
            // are redrawn; texts set by initInterfaceInformation keep their old values.
            if (ManagerJSONParsing.checkStatus(msg)) {
                try {
                    Ad ad = ManagerJSONParsing.parseAd((byte[]) msg.obj);
                    if (ad != null) {

                        // A null parse result keeps the old ad.
                        currentAd = ad;
                        checkInterface();

                    }

                    // orderId is static and set by a 602 payment result; it is used once and reset
                    // to 0 so a later refetch does not request the order again.
                    if (orderId > 0){

                        ManagerOrders.getInstance().responseGetOrder(orderId, null);
                        orderId = 0;

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    // Добавление в закладки
    private Handler callbackBookmark = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Переменная ошибки
            boolean error = true;

            // A null reply body skips parsing and shows the error toast.
            if (msg.obj != null) {

                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    // Only status ok counts as success.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {


                        // The analytics event is logged before the favour value is read.
                        completeBookmark();
                        error = false;

                        // favour above 0 marks the ad bookmarked; the flag is saved locally and
                        // the icon redrawn.
                        currentAd.setFavour(obj.getInt("favour") > 0 ? true : false);
                        currentAd.save();

                        updateBookmark();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.ad_error_bookmark));
            }

        }
    };

    // CALLBACK сохранено или не сохранено
    private Handler callbackSaveAd = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            boolean error = true;

            if (msg.obj != null) {
                try {

                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    // Only status ok counts as success.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        error = false;
                        // subscribe above 0 means saved.
                        currentAd.setSavead(obj.getInt("subscribe") > 0 ? true : false);

                        // The local counter moves one step in the matching direction without a new
                        // fetch, e.g. count 4 with subscribe 1 gives 5, with subscribe 0 gives 3.
                        int count = currentAd.getStatCountSaveAd();

                        if (currentAd.isSavead()){
                            currentAd.setStatCountSaveAd(count+1);
                        }else {
                            currentAd.setStatCountSaveAd(count-1);
                        }

                        // Save
                        currentAd.save();

                        // Shows the toast for the new state and redraws the counter, then the
                        // statistics texts are refreshed below.
                        updateSaveAd(true);

                        initInterfaceStatisticInformation();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.ad_error_savead));
            }


        }
    };

    // Получаем все локации в JSON
    Handler callbackGetLocations = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {

                try {

                    // The reply's "locations" array is parsed into Contur objects.
                    JSONObject object = new JSONObject(new String((byte[]) msg.obj));
                    // The rows are appended to the locations panel; a JSON error draws nothing.
                    List<Contur> list = ManagerJSONParsing.parseLocation(object.getJSONArray("locations"));
                    drawLocations(list);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    };

    // CALLBACK изменение статуса объявления
    Handler callbackResponseChangeStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            // The owner's action panel closes whatever the outcome.
            onClickCancelDialogMyAction(null);

            if (ManagerJSONParsing.checkStatus(msg)) {

                // Marks that the caller should get result 250 when this screen is left.
                isChangeStatusAd = true;

                ManagerProgressDialog.dismiss();

                // For status 3 the stored Ad is looked up by msg.what, marked 3 and saved, then
                // back navigation returns result 250.
                if (lastChangeStatus == 3){

                    Ad ad = Ad.find(Ad.class, msg.what);
                    ad.setStatus(3);
                    ad.save();

                    onBackPressed();

                }else if (lastChangeStatus == 0){

                    // For status 0 the new status is set only in memory before the edit screen
                    // opens.
                    currentAd.setStatus(0);

                    openActivityEdit();

                }else {


                    // Other statuses keep the progress dialog open with a new title until
                    // callbackGetAdComplete dismisses it after the refetch by msg.what.
                    ManagerProgressDialog.changeTitle(R.string.title_update_load);
                    responseUpdateCurrentAd(msg.what);

                }


            } else {

                // On failure only the dialog is dismissed; the ad and the views stay as they were.
                ManagerProgressDialog.dismiss();

            }
        }
    };

    // Отправлена жалоба или не была отправлена
    Handler callbackSendClaim = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The dialog and the complaint panel close whatever the outcome.
            ManagerProgressDialog.dismiss();
            onClickCloseClaim(null);

            // The status check here is given the raw reply bytes; a null body counts as an error.
            if (msg.obj != null && ManagerJSONParsing.checkStatus((byte[]) msg.obj)) {
                ManagerApplication.getInstance().showToast(R.string.message_send_claim_complete);
            } else {
                ManagerApplication.getInstance().showToast(R.string.message_send_claim_error);
            }

        }
    };


    // Обработчик отправки запроса на обрашение
    Handler callbackSendGetPhone = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg.obj != null) {

                // Only a successful reply raises the counters.
                if (ManagerJSONParsing.checkStatus((byte[]) msg.obj)) {
                    
                    // Both the total and today's phone counters go up by one in memory and the
                    // statistics texts are redrawn; nothing is saved to storage.
                    if (currentAd != null) {
                        if (currentAd.getClubable() != null) {
                            // Увеличиваем причину по АД
                            currentAd.setStatPhoneAll(currentAd.getStatPhoneAll() + 1);
                            // Увеличиваем причину за день
                            currentAd.setStatPhoneNow(currentAd.getStatPhoneNow() + 1);


                            initInterfaceStatisticInformation();

                        }
                    }
                }
            }

        }
    };

    // Обрабочик меди
    Handler callbackMedia = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.obj != null) {
                // msg.obj has to be a ChatMessage; a null object starts no call.
                ChatMessage message = (ChatMessage) msg.obj;

                Companion companion = new Companion();
                companion.setUrlAvatar(currentAd.getClubable().getUrlAvatar());
                // The message type is copied as the chat type; 2 marks video and any other value
                // audio for setTypeChatVideo.
                companion.setTypeChat((int) message.getTypeMessage());

                // 2 - видеозвонок, 1 - аудиозвонок
                if (companion.getTypeChat() == 2){
                    companion.setTypeChatVideo(2);
                }else {
                    companion.setTypeChatVideo(1);
                }

                companion.setChatId((int) message.getChatId());
                companion.setRoomId(""+message.getServerId());
                companion.setAdId(currentAd.getServerId());

                // The call data is saved before joining so the chat manager can read it.
                companion.saveToShared();


                // Joins the room named by the message's server id with its type and chat id.
                openActivityCall((int) message.getServerId(), (int) message.getTypeMessage(), (int) message.getChatId());
            }

        }
    };


    // Утилиты
    private void completeBookmark(){
        // Logged as an add-to-wishlist event after a bookmark reply succeeds.
        Bundle bundle = new Bundle();bundle.putString(FirebaseAnalytics.Param.VALUE, "Add ad to bookmarks");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.ADD_TO_WISHLIST, bundle);

    }

    /**
     * Static so the framework can recreate it from its arguments alone; it keeps only the image
     * url.
     */
    public static class ScreenSlidePageFragment extends Fragment {

        private String urlImage;

        public static final ScreenSlidePageFragment newInstance(String url) {
            ScreenSlidePageFragment f = new ScreenSlidePageFragment();
            // The bundle is built here so the url survives recreation of the fragment.
            Bundle bdl = new Bundle(2);
            bdl.putString("url", url);
            f.setArguments(bdl);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            // The url comes only from the arguments set by newInstance.
            urlImage = getArguments().getString("url");
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView img = (ImageView) inflater.inflate(R.layout.item_viewpager_img, container, false);

            // An empty url shows the placeholder image directly without loading anything.
            if (!TextUtils.isEmpty(urlImage)) {
                Picasso.with(img.getContext())
                        .load(Uri.parse(urlImage))
                        .placeholder(R.drawable.placeholder_ad)
                        .error(R.drawable.placeholder_ad)
                        .into(img);
            } else {
                img.setImageResource(R.drawable.placeholder_ad);
            }


            // Clicks go to the host activity's onClick, whose R.id.img case opens the full
            // gallery; the cast works only while the inflater's context is this activity.
            img.setOnClickListener((ActivityDescriptionAd) inflater.getContext());

            return img;

        }


    }

    /**
     * Makes one page fragment per gallery item from its big photo url.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private List<ItemGalery> fotos;

        public ScreenSlidePagerAdapter(FragmentManager fm, List<ItemGalery> fotos) {
            super(fm);
            this.fotos = fotos;
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made for each position; the adapter restores saved ones by itself.
            return ScreenSlidePageFragment.newInstance(fotos.get(position).getUrlBigPhoto());
        }

        @Override
        public int getCount() {
            // The page count follows the list passed at construction.
            return fotos.size();
        }

    }





}
