/*
 * Shows a seller's profile and a paged grid of their ads, with contact, call and block actions.
 * onCreate loads the seller from local storage using the id in the intent, fills the header and
 * requests the first page of ads. The callbackResponseSellersAds handler appends each returned
 * page to the grid, and each swipe refresh requests the next page. numberOfPages is the shared
 * paging counter: it goes up before each request for more ads and back down when a page comes back
 * empty or fails. Block, media and ad requests each reply through their own Handler, which updates
 * the stored seller or opens another screen.
 */
package activity;

import adapter.AdapterSearchGrid;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Ad;
import model.Chat;
import model.ChatMessage;
import model.Clubable;

import org.json.JSONException;
import org.json.JSONObject;

import ui.AvatarIndicator;
import ui.ExpandableHeightGridView;

import utils.SearchItem;
import utils.SearchResult;
import utils.SharedKeys;

/**
 * Страничка продавца с его товарами
 */

public class ActivitySeller extends AppCompatActivity implements View.OnClickListener,
        SwipyRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Request code passed to requestPermissions for CALL_PHONE and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_CALL_PERMISSION = 123;

    /**
     * Intent extra holding the seller id as a long; if it is missing or 0, onCreate shows an error
     * toast and finishes.
     */
    public static final String KEY_SELLERID = "seller_id";
    /**
     * Intent extra with the seller's online flag, defaulting to false and passed to the avatar
     * indicator.
     */
    public static final String KEY_SELLER_STATUS = "seller_status";
    public static final String TAG = "Seller";

    private Clubable seller;
    private SwipyRefreshLayout swipeRefreshLayout;
    private ExpandableHeightGridView containerSearchItems;
    private AdapterSearchGrid adapterSearchGrid;
    private View containerShowContact;
    /**
     * Logged-in user's id read from shared settings; 0 is treated as nobody logged in.
     */
    private long userId;
    /**
     * Last requested page of ads; it stays -1 when no seller was loaded, which makes onRefresh do
     * nothing, and is set to 1 just before the first request.
     */
    private int numberOfPages = -1;
    /**
     * Number to dial, kept in a field so onRequestPermissionsResult can still place the call after
     * the permission dialog returns.
     */
    private String phoneNumber;

    private ImageView profileBackground, profileAvatar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller);

        findViewById(R.id.toolbar_block).setOnClickListener(this);
        findViewById(R.id.toolbar_img).setOnClickListener(this);
        findViewById(R.id.btn_contact_online).setOnClickListener(this);
        findViewById(R.id.btn_contact_messages).setOnClickListener(this);
        findViewById(R.id.cancel_contact).setOnClickListener(this);

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipy);
        swipeRefreshLayout.setOnRefreshListener(this);

        containerSearchItems = (ExpandableHeightGridView) findViewById(R.id.container_search_items);
        containerSearchItems.setOnItemClickListener(this);

        containerShowContact = findViewById(R.id.container_show_contact);

        profileBackground = (ImageView)findViewById(R.id.img_background);
        profileAvatar = (ImageView)findViewById(R.id.img_profile_avatar);

        userId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.USR_ID);
        Intent intent = getIntent();
        // A missing extra yields 0, which the outer else branch handles.
        final Long sellerId = intent.getLongExtra(KEY_SELLERID, 0);
        if (sellerId != 0) {
            boolean onSite = intent.getBooleanExtra(KEY_SELLER_STATUS, false);
            AvatarIndicator av = (AvatarIndicator)findViewById(R.id.avatar_indicator);
            av.checkIndicator(onSite);

            // Looked up locally by id; a null result means this device has no stored seller for
            // the id, so the screen shows an error and closes.
            seller = Clubable.find(Clubable.class, sellerId);
            if (seller != null) {
                // Stored as the current chat partner in ManagerChats, which the message-count and
                // media calls rely on.
                ManagerChats.getInstance().setCurrentClubable(seller);
                // Page 1 is requested here; every later page comes from responseSellersAdsMore.
                numberOfPages = 1;
                // Загружаем товары продавца с сервера
                ManagerNet.responseSellersAds(callbackResponseSellersAds,
                        seller.getUserpaspId());

                // Если пользователь зарегистрирован и это не его аккаунт
                if (userId != 0 && userId != sellerId) {
                    // Shows block or unblock controls depending on the seller's stored isBlockChat
                    // flag.
                    updateBlockSeller();
                }else {
                    // Reached when nobody is logged in or when the viewer is the seller; both
                    // cases hide the contact and block controls.
                    updateUserNotLogged();
                }

                // Если не задано имя Продавца
                if (TextUtils.isEmpty(seller.getDisplayName())) {
                    // An empty name gets an italic placeholder title; the else branch instead
                    // collapses every double space, so "Ann  Lee" is shown as "Ann Lee".
                    TextView titleName = (TextView) findViewById(R.id.name_title);
                    titleName.setTypeface(null, Typeface.ITALIC);
                    titleName.setText(R.string.title_no_name);
                } else
                    ((TextView) findViewById(R.id.name_title)).setText(seller.getDisplayName().replace("  "," "));
                ((TextView) findViewById(R.id.regdate)).setText(seller.getRegdate());
                // Individ 0 labels the seller as private; any other value labels them as a
                // company.
                if (seller.getIndivid() == 0)
                    ((TextView) findViewById(R.id.individ_title)).
                            setText(getResources().getString(R.string.profile_private));
                else
                    ((TextView) findViewById(R.id.individ_title)).
                            setText(getResources().getString(R.string.profile_company));

                if (seller.getRating() > 0) {
                    // Locale.ENGLISH keeps a dot as the decimal separator, and one decimal place
                    // is shown, so 4.56 appears as 4.6.
                    String rating = String.format(Locale.ENGLISH, "%.1f", seller.getRating());
                    ((TextView) findViewById(R.id.seller_rating)).setText(rating);
                } else {
                    // Without a positive rating the rating block is hidden and the verified marker
                    // is shown instead.
                    findViewById(R.id.container_raiting).setVisibility(View.GONE);
                    findViewById(R.id.seller_verified).setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(seller.getUrlAvatar())) {
                    // The same avatar URL is loaded twice: blurred with radius 60 for the header
                    // background, and unchanged for the avatar, each with its own placeholder for
                    // loading and errors.
                    Picasso.with(this)
                            .load(seller.getUrlAvatar())
                            .placeholder(R.drawable.nav_header_background)
                            .error(R.drawable.nav_header_background)
                            .transform(new BlurTransformation(this, 60))
                            .into(profileBackground);
                    Picasso.with(this)
                            .load(seller.getUrlAvatar())
                            .placeholder(R.drawable.placeholder_seller)
                            .error(R.drawable.placeholder_seller)
                            .into(profileAvatar);
                }

                // Если открылась страница Продавца для него самого, скрываем кнопки.
                if (ManagerApplication.getInstance().isAuthUser() &&
                        ManagerApplication.getInstance().getUserPaspId() == sellerId) {
                    // Second self-view check, using the app's own passport id; it hides the same
                    // controls as updateUserNotLogged.
                    findViewById(R.id.title_unblock_seller).setVisibility(View.GONE);
                    findViewById(R.id.btn_contact_online).setVisibility(View.GONE);
                    findViewById(R.id.toolbar_block).setVisibility(View.GONE);
                }
            }else {
                // The seller id is present, but no seller with that id is stored locally.
                ManagerApplication.getInstance().showToast(R.string.seller_error_open);
                finish();
            }
        }else {
            ManagerApplication.getInstance().showToast(R.string.seller_error_open);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the unread-message count only when a seller was loaded; onDestroy refreshes it
        // unconditionally.
        if (seller != null)
            ManagerChats.getInstance().updateDataResponseNumMessage();
    }

    @Override
    protected void onDestroy() {
        ManagerChats.getInstance().updateDataResponseNumMessage();
        super.onDestroy();
    }

    private void updateUserNotLogged(){
        findViewById(R.id.btn_contact_online).setVisibility(View.GONE);
        findViewById(R.id.title_unblock_seller).setVisibility(View.GONE);
        findViewById(R.id.toolbar_block).setVisibility(View.GONE);
    }

    /**
     * Syncs the contact button, the unblock title, the toolbar label and the block badge with
     * seller.isBlockChat(); it runs at startup and after every block response.
     */
    private void updateBlockSeller(){
        if (seller.isBlockChat()) {
            findViewById(R.id.btn_contact_online).setVisibility(View.GONE);
            findViewById(R.id.title_unblock_seller).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.toolbar_block)).setText(R.string.seller_toolbar_unblock);
            findViewById(R.id.img_profile_block).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_contact_online).setVisibility(View.VISIBLE);
            findViewById(R.id.title_unblock_seller).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.toolbar_block)).setText(R.string.seller_toolbar_block);
            findViewById(R.id.img_profile_block).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img:
                onBackPressed();
                break;

            case R.id.btn_contact_online:
                // Reveals the contact panel; cancel_contact hides it again.
                containerShowContact.setVisibility(View.VISIBLE);
                break;
            case R.id.toolbar_block:
                // The same request both blocks and unblocks; the resulting state comes back in the
                // status field of the response.
                ManagerNet.responseBlockPersona(callbackBlockPersona, seller.getUserpaspId());
                break;
            case R.id.cancel_contact:
                containerShowContact.setVisibility(View.GONE);
                break;
            case R.id.btn_contact_messages:
                openActivityChat();
                break;
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The spinner stops at once; the next page loads in the background and the grid grows when
        // the handler runs.
        swipeRefreshLayout.setRefreshing(false);
        // Skipped when no seller was loaded, because numberOfPages is then still -1.
        if (itemsGrid != null && numberOfPages != -1)
            responseSellersAdsMore();
    }

    /**
     * Opens the description screen for an ad's server id with the NEW_TASK flag and the
     * open_from_description extra set.
     */
    private void openActivityAd(long id) {
        Intent intent = new Intent(this, ActivityDescriptionAd.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, id);
        intent.putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_DESCRIPTION_SELLER, true);
        startActivity(intent);
    }

    /**
     * Used for the first page only; the grid is switched to expanded mode so it sizes itself to
     * all of its items.
     */
    private void createNewGridAdapter(ArrayList<SearchItem> items) {
        adapterSearchGrid = new AdapterSearchGrid(this, R.layout.item_search, items);
        containerSearchItems.setAdapter(adapterSearchGrid);
        containerSearchItems.setExpanded(true);
    }

    /**
     * Later pages are appended to the existing adapter rather than replacing it.
     */
    private void addItemsToGridAdapter(ArrayList<SearchItem> items) {
        if (adapterSearchGrid == null) {
            createNewGridAdapter(items);
        } else {
            adapterSearchGrid.addMoreItems(items);
            adapterSearchGrid.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's ViewHolder tag carries its SearchItem; rows without a tag are ignored.
        if (view.getTag() != null) {
            AdapterSearchGrid.ViewHolder holder = (AdapterSearchGrid.ViewHolder) view.getTag();
            // The full ad is fetched only when there is a connection; responseAd opens the
            // description from the reply.
            if (ManagerApplication.getInstance().isConnectToInternet(true))
                responseAd(holder.getSearchItem().getId());
        }
    }

    private void openActivityChat() {
        Intent intent = new Intent(this, ActivityChat.class);
        intent.putExtra("reason_type", Chat.REASON_TYPE.FREE);
        // The current chat partner in ManagerChats is set again right before launch, so it refers
        // to this seller when the chat opens.
        ManagerChats.getInstance().setCurrentClubable(seller);
        startActivity(intent);
    }

    public void onClickContactPhone(View view) {
        TextView phoneNumberView = (TextView) findViewById(R.id.contact_phone);
        // The phone field also acts as a button: a first tap reveals the number, and a tap on a
        // shown number that starts with "+" dials it.
        phoneNumber = phoneNumberView.getText().toString();
        // Если телефон не доступен для просмотра, берём текущий
        if (TextUtils.isEmpty(phoneNumber) || !phoneNumber.substring(0, 1).equals("+")) {
            // The displayed text is empty or lacks a leading "+", so this tap only shows the
            // stored phone, or a gray italic placeholder if there is none.
            phoneNumber = seller.getPhone();
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumberView.setText(getString(R.string.title_no_phone));
                phoneNumberView.setTypeface(null, Typeface.ITALIC);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.gray_chat_date_text));
            } else {
                phoneNumberView.setTypeface(null, Typeface.NORMAL);
                phoneNumberView.setTextColor(ContextCompat.getColor(this, R.color.black));
                phoneNumberView.setText(phoneNumber);
            }
        } else {
            // API 23 and above need the runtime CALL_PHONE check; older versions dial directly.
            if (Build.VERSION.SDK_INT >= 23)
                checkCallPermission();
            else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
        }
    }

    /**
     * The view's tag must hold an integer media type; a non-numeric tag makes parseInt throw.
     */
    public void onClickContactVideo(View view) {
        responseMedia(Integer.parseInt(view.getTag().toString()));
    }

    /**
     * Takes the same path as video; only the tag value differs.
     */
    public void onClickContactAudio(View view) {
        responseMedia(Integer.parseInt(view.getTag().toString()));
    }

    /**
     * Asks ManagerChats to create a call message, passing the seller's passport id twice, the FREE
     * reason number and 0; the reply arrives in callbackMedia.
     */
    private void responseMedia(int typeMedia) {
        ManagerChats.getInstance().createMessageVideoChat(
                callbackMedia, typeMedia, seller.getUserpaspId(),
                seller.getUserpaspId(), Chat.REASON_TYPE.FREE.getNumber(),
                0);
    }

    /**
     * Открыть видео чат
     *
     * @param idRoom  - id Комнаты
     * @param typeMedia - Тип медиа файла
     * @param chatId  - id Выбранного чата
     */
    private void openActivityCall(int idRoom, int typeMedia, int chatId) {
        // The room id is passed to connectToRoom as a string.
        ManagerChats.connectToRoom(this, String.valueOf(idRoom), typeMedia, chatId);
    }

    /**
     * Holds the last parsed page; it starts non-null, so the check in onRefresh passes as soon as
     * a seller is loaded.
     */
    private SearchResult itemsGrid = new SearchResult();
    /**
     * Built on the main thread with the no-argument Handler constructor, so replies run on the UI
     * thread and can update views.
     */
    private Handler callbackResponseSellersAds = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                // Every reply also refreshes the seller's online flag and saves it.
                itemsGrid = ManagerJSONParsing.parseSearch((byte[]) msg.obj);
                seller.setOnsite(itemsGrid.isOnline());
                seller.save();
                ArrayList<SearchItem> items = (ArrayList<SearchItem>) itemsGrid.getItems();
                addItemsToGridAdapter(items);
                error = false;
                // An empty page rolls the counter back, so when page 2 comes back empty the next
                // refresh asks for page 2 again rather than page 3.
                if (items.size() == 0)
                    numberOfPages--;
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.seller_error_ads));
                // A failed request rolls back the same way; a failure on the first request turns 1
                // into 0, so the next refresh asks for page 1 again.
                numberOfPages--;
            }
        }
    };

    private  Handler callbackBlockPersona = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    if (obj.has("status")) {
                        error = false;
                        // Status 1 means blocked and any other value unblocked; the flag is saved
                        // before the UI is redrawn.
                        seller.setIsBlockChat(obj.getInt("status") == 1);
                        seller.save();
                        updateBlockSeller();
                    }
                } catch (Exception e) {
                    // A parse error leaves error set to true, so the user still sees the block
                    // error toast.
                    e.printStackTrace();
                }
            }
            if (error)
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.seller_error_block));
        }
    };


    Handler callbackMedia = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                ChatMessage message = (ChatMessage) msg.obj;
                // The server id, message type and chat id are narrowed from long to int before the
                // call room opens.
                openActivityCall((int) message.getServerId(),
                        (int) message.getTypeMessage(), (int) message.getChatId());
            }
        }
    };

    private void responseSellersAdsMore() {
        // The counter moves up first so that the request asks for the next page; the handler
        // undoes this if that page is empty or fails.
        numberOfPages++;
        ManagerNet.responseSellersAdsMore(callbackResponseSellersAds,
                seller.getUserpaspId(), numberOfPages);
    }

    private void responseAd(long id) {
        // A separate Handler per request opens the description only when the status check passes
        // and an ad is parsed.
        Handler callbackMessage = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    try {
                        if (ManagerJSONParsing.checkStatus((byte[]) msg.obj)) {
                            Ad ad = ManagerJSONParsing.parseAd((byte[]) msg.obj);
                            if (ad != null)
                                openActivityAd(ad.getServerId());
                            else
                                Log.e("TAG", "Not Ad");
                        } else
                            Log.e("TAG", "Error server");
                    } catch (NullPointerException e) {
                        // Failures here are only logged; the user sees no message.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ManagerNet.responseGetAd(callbackMessage, id);
    }

    private void checkCallPermission() {
        // Dials at once when the permission is already granted; otherwise the call waits for
        // onRequestPermissionsResult, which uses the saved phoneNumber.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CODE_CALL_PERMISSION);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_CALL_PERMISSION: {
                // An empty result array means the dialog was dismissed, which is treated the same
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().
                            getString(R.string.no_call_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
