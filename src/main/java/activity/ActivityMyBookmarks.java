/*
 * Shows the logged-in user's bookmarked ads and subscribed ads in two grids under two tabs, and
 * lets the user open, delete one, or delete all items of the active list. onCreate reads the user
 * id and closes the screen when it is zero. Otherwise it loads both lists from the server through
 * ManagerNet with Handler callbacks, or from local Ad records when offline. tabState is shared by
 * the delete button, the confirm dialog and the per-row delete, and decides which list they act
 * on. currentAdId carries the ad of one single-item delete from its request to its callback.
 * Subscriptions are paged through numberOfPages, which advances after each page received and is
 * used by swipe-to-load.
 */
package activity;

import adapter.AdapterSearchGrid;
import adapter.AdapterWizardPager;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Ad;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SearchItem;
import utils.SearchResult;
import utils.SharedKeys;

/**
 * The activity is its own listener for toolbar clicks, the subscriptions swipe and taps in both
 * grids, and onItemClick serves both grids.
 */
public class ActivityMyBookmarks extends AppCompatActivity implements View.OnClickListener,
        SwipyRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "ActivityMyLists";
    /**
     * These are the tab tags: onTabSelected copies the selected tab's tag into tabState, and every
     * branch on the active list compares against these two values.
     */
    public final static String BOOKMARKS = "bookmarks";
    public final static String SAVEADS = "saveads";
    /**
     * Server id of the ad whose single-item delete reply is being handled; each request sets it
     * before its callback runs, which looks up the local Ad and the row by it.
     */
    private static long currentAdId; // id объявления, для которого послан запрос
    /**
     * Zero means no user is logged in, and onCreate then finishes the screen.
     */
    private long userId;
    private ViewPager viewPager; // пейджер с табами
    private TabLayout tabLayout; // табы
    /**
     * Next subscriptions page to request. It starts at 1 and callbackResponseSaveAds increments it
     * after each page; onRefresh requests more only while it is not -1.
     */
    private int numberOfPages = 1;  // количиство загруженных страниц
    private View btnClear; // кнопка удаления всех закладок
    /**
     * Holds BOOKMARKS or SAVEADS and selects the target list for the delete button, the confirm
     * dialog and the row delete.
     */
    private String tabState; // строка какой таб выбран
    private SwipyRefreshLayout swipeRefreshLayoutSaveads; // Свайпер подписок
    private GridView containerBookmarks; // Контейнер для таба с закладками
    private GridView containerSaveads; // Контейнер для таба с подписками
    private AdapterSearchGrid adapterBookmarks; // адаптер для закладок
    private AdapterSearchGrid adapterSaveads; // адаптер для подписок
    // Списки с результатами
    private SearchResult itemsGridBookmarks = new SearchResult();
    /**
     * A parsed bookmarks reply replaces its holder; the subscriptions holder keeps the first page,
     * with later pages appended. onClickDelete and the delete callbacks index into their item
     * lists by grid position.
     */
    private SearchResult itemsGridSaveAds = new SearchResult();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bookmarks_lists);

        // Если пользователь не залогинен закрываем эту активити
        userId = ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.USR_ID);

        // Analytics setup is wrapped so that any failure in it is only logged and does not stop
        // the screen from being built.
        try {
            // Fabric is initialized at most once; the check skips a repeat call when the screen is
            // opened again.
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics()); // Инициализация Fabric
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityMyBookmarks")); // Посылаем название экрана в Fabric
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.toolbar_img).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.pager);
        swipeRefreshLayoutSaveads = (SwipyRefreshLayout) findViewById(R.id.swipySaveads);
        swipeRefreshLayoutSaveads.setOnRefreshListener(this);

        containerBookmarks = (GridView) findViewById(R.id.container_bookmarks);
        containerBookmarks.setOnItemClickListener(this);
        containerSaveads = (GridView) findViewById(R.id.container_saveads);
        containerSaveads.setOnItemClickListener(this);

        btnClear = findViewById(R.id.toolbar_delete);
        btnClear.setOnClickListener(this);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Each tab carries its list constant as its tag, which is how onTabSelected learns which
        // list is now active.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mylists_tab_bookmarks).setTag(BOOKMARKS));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mylists_tab_savead).setTag(SAVEADS));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The listener is added only after the tabs, so the first tab's default selection never
        // reaches it, and tabState is seeded here instead.
        tabState = BOOKMARKS; // Устанавливаем по умолчанию показ таба с закладками

        TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tab without a tag leaves tabState unchanged.
                if (tab.getTag() != null) {
                    tabState = tab.getTag().toString();
                }
                // The delete button is shown only when the newly active list has items.
                updateClearButton();
                Log.v("TAG", "Tab selected: " + tabState);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(listener);

        // если пользователь залогинен заполняем списки в зависимости от наличия интернета, иначе закрываем экран
        if (userId != 0) {
            // Online, both lists arrive asynchronously through the callbacks; offline, they are
            // read synchronously from local Ad records.
            if (ManagerApplication.getInstance().isConnectToInternet(false)) {
                ManagerNet.responseBookmarks(callbackResponseBookmarks);
                // Requests page numberOfPages, which is 1 here, with 20 items per page; the
                // callback then advances the counter.
                ManagerNet.responseSaveads(callbackResponseSaveAds, numberOfPages, 20);
            } else {
                getBookmarksFromDB();
                getSaveadsFromDB();
                // Only the offline path updates the button here, because online each callback
                // updates it once its list has arrived.
                updateClearButton();
            }
        } else {
            // finish() does not return from onCreate, so the pager below is still set up before
            // the activity closes.
            finish();
        }

        // Заполняем пейджер
        viewPager.setAdapter(new AdapterWizardPager(ActivityMyBookmarks.this,
                new Integer[]{R.string.mylists_tab_bookmarks, R.string.mylists_tab_savead}, // размеры в соотвествии с масивом id вн.
                new Integer[]{R.id.container_bookmarks, R.id.swipySaveads}));
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager rebuilds the tabs from the page titles, without tags.
        tabLayout.getTabAt(0).setTag(BOOKMARKS);
        tabLayout.getTabAt(1).setTag(SAVEADS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img: // В экран сводки
                onBackPressed();
                break;
            case R.id.toolbar_delete: // удаление избранного или подписок
                // Deleting everything needs the network; without it, no dialog is shown.
                if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                    // Если таб закладок
                    if (tabState.equals(BOOKMARKS)) {
                        // Both dialogs share the same OK and cancel listeners, and the OK listener
                        // reads tabState again when pressed.
                        ManagerAlertDialog.showDialog(this, R.string.mylists_ask_delete_bookmarks, R.string.ok, R.string.title_cancel, onOkClickListener, onCancelClickListener);
                        // Если  таб подписок
                    } else {
                        ManagerAlertDialog.showDialog(this, R.string.mylists_ask_delete_saveads, R.string.ok, R.string.title_cancel, onOkClickListener, onCancelClickListener);
                    }
                }
                break;
        }
    }

    /**
     * Listener для удаления закладок или подписок
     */
    DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // The list is chosen by tabState at the moment OK is pressed, not when the dialog was
            // opened.
            if (tabState.equals(BOOKMARKS)) {
                clearFavours();
            } else {
                clearSaveads();
            }
        }
    };

    /**
     * Listener to cancel dialog
     */
    DialogInterface.OnClickListener onCancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };

    // открывает активити с просмотром объявления
    private void openActivityAd(long id) {
        Intent intent = new Intent(this, ActivityDescriptionAd.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The target screen receives the server id as current_ad_id, plus an open_my_bookmarks
        // flag.
        intent.putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_ACTIVITY_MY_BOOKMARKS, true);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, id);
        startActivity(intent);
    }

    // При перевертывании страницы - дозагрузка контента
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The spinner stops at once; a new page appears later when callbackResponseSaveAds appends
        // it.
        swipeRefreshLayoutSaveads.setRefreshing(false); // в любом случае Прекращаем загрузку
        if (itemsGridSaveAds != null) { // проверка контейнера
            // No request is sent once numberOfPages is -1.
            if (numberOfPages != -1) { // проверяем если на сервере еще есть обьявления
                responseMyListsSaveAdsMore(); // Дозагрузка контента
            }
        }
    }

    // при нажатии на обьявление - открываем его
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a ViewHolder tag are ignored.
        if (view.getTag() != null) {
            AdapterSearchGrid.ViewHolder holder = (AdapterSearchGrid.ViewHolder) view.getTag();

            // Looks up a local Ad by the item's id, which holds the server id. The result is used
            // only by the offline branch.
            Ad ad = Ad.find(Ad.class, holder.getSearchItem().getId());
            // Online, the full ad is fetched first and the screen opens from responseAd's
            // callback. Offline, it opens only if a local record was found.
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                // Not cancelable; the callback in responseAd dismisses it whatever the reply.
                ManagerProgressDialog.showProgressBar(this, R.string.mylists_opening_ad, false);
                responseAd(holder.getSearchItem().getId());
            } else {
                if (ad != null) {
                    openActivityAd(ad.getServerId());
                }
            }
        }
    }

    // ------------------
    // Работа с адаптером
    // ------------------

    // Создает новый адаптер и передает его контейнеру
    private void createNewGridAdapterBookmarks(ArrayList<SearchItem> items) {
        // Both grids get the same onClickDelete, which picks its list by tabState, not by the grid
        // that was tapped.
        adapterBookmarks = new AdapterSearchGrid(this, R.layout.item_search, items, onClickDelete);
        containerBookmarks.setAdapter(adapterBookmarks);
    }

    // Создает новый адаптер и передает его контейнеру
    private void createNewGridAdapterSaveads(ArrayList<SearchItem> items) {
        adapterSaveads = new AdapterSearchGrid(this, R.layout.item_search, items, onClickDelete);
        containerSaveads.setAdapter(adapterSaveads);
    }

    // Заполнеляет адаптер данными
    private void addItemsToGridAdapterBookmarks(ArrayList<SearchItem> items) {
        // The first batch creates the adapter; later batches, such as further subscription pages
        // or a refetched list, are appended to the existing one.
        if (adapterBookmarks == null) { // Создаем новый Адаптер если уже нет.
            createNewGridAdapterBookmarks(items);
        } else { // Если адаптер уже есть заполняем его новыми данными
            adapterBookmarks.addMoreItems(items);
            adapterBookmarks.notifyDataSetChanged();
        }
    }

    // Заполнеляет адаптер данными
    private void addItemsToGridAdapterSaveAds(ArrayList<SearchItem> items) {
        if (adapterSaveads == null) { // Создаем новый Адаптер если уже нет.
            createNewGridAdapterSaveads(items);
        } else { // Если адаптер уже есть заполняем его новыми данными
            adapterSaveads.addMoreItems(items);
            adapterSaveads.notifyDataSetChanged();
        }
    }

    // ----------------------
    // Работа с локальной БД
    // ----------------------

    // загрузка в список закладки из локальной БД
    private void getBookmarksFromDB() {
        // Builds grid items from the local bookmarked ads, using the server id as the item id so
        // that opening and deleting work as they do for server data.
        List<Ad> ads = Ad.getAdsFavours(true);
        ArrayList<SearchItem> itemsBookmarks = new ArrayList<>();
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                Ad ad = ads.get(i);
                SearchItem searchItem = new SearchItem();
                searchItem.setId(ad.getServerId());
                searchItem.setTitle(ad.getTitle());
                searchItem.setPrice(ad.getPriceText());
                searchItem.setPictureURL(ad.getPictureUrlDefault());
                itemsBookmarks.add(searchItem);
            }
        }
        // Called even with an empty list, so the adapter exists and updateClearButton sees a count
        // of 0 and hides the button.
        addItemsToGridAdapterBookmarks(itemsBookmarks);
    }

    // загрузка в список подписки из локальной БД
    private void getSaveadsFromDB() {
        List<Ad> ads = Ad.getAdsSubscribes(true);
        ArrayList<SearchItem> itemsSaveAds = new ArrayList<>();
        if (ads != null && ads.size() > 0) {
            for (int i = 0; i < ads.size(); i++) {
                Ad ad = ads.get(i);
                SearchItem searchItem = new SearchItem();
                searchItem.setId(ad.getServerId());
                searchItem.setTitle(ad.getTitle());
                // Subscriptions show the saved price, turned into text by concatenation, instead
                // of the price text that bookmarks use.
                searchItem.setPrice("" + ad.getSaveadPrice());
                searchItem.setPictureURL(ad.getPictureUrlDefault());
                itemsSaveAds.add(searchItem);
            }
        }
        addItemsToGridAdapterSaveAds(itemsSaveAds);
    }

    // ----------------
    // Работа с датой
    // ----------------

    // Обновляет список закладок
    private void refreshBookmarks() {
        // Empties the held items and redraws the grid before requesting the list again, and
        // callbackResponseBookmarks refills it. adapterBookmarks is dereferenced directly, so it
        // must already exist.
        itemsGridBookmarks.getItems().clear();
        updateClearButton();
        adapterBookmarks.notifyDataSetChanged();
        ManagerNet.responseBookmarks(callbackResponseBookmarks);
    }

    // Обновляет список подписок
    private void refreshSaveAds() { // обнуляем создержимое
        itemsGridSaveAds.getItems().clear();
        updateClearButton();
        // adapterSaveads is dereferenced directly, so a subscriptions adapter must already exist
        // when this runs.
        adapterSaveads.notifyDataSetChanged();
        // The request uses whatever numberOfPages holds at this moment.
        ManagerNet.responseSaveads(callbackResponseSaveAds, numberOfPages, 20);
    }

    // Обновляет состояние кнопки "удалить"
    private void updateClearButton() {
        // Only the active tab's adapter decides; a tabState matching neither constant leaves the
        // visibility unchanged.
        if (tabState.equals(BOOKMARKS)) {
            if (adapterBookmarks != null && adapterBookmarks.getCount() > 0) {
                btnClear.setVisibility(View.VISIBLE);
            } else {
                btnClear.setVisibility(View.GONE);
            }
        } else if (tabState.equals(SAVEADS)) {
            if (adapterSaveads != null && adapterSaveads.getCount() > 0) {
                btnClear.setVisibility(View.VISIBLE);
            } else {
                btnClear.setVisibility(View.GONE);
            }
        }
    }

    // Удалить из закладок
    private void responseDelBookmark(long adServerId) {
        // The callback stores whatever favour state the reply reports instead of assuming it
        // became false.
        ManagerNet.responseAdToBookmarks(forAd(callbackDelBookmark, adServerId), adServerId);
    }

    // Удалить из подписок
    private void responseDelSaveAd(long adServerId) {
        ManagerNet.responseAdToSaveAds(forAd(callbackDelSaveAd, adServerId), adServerId);
    }

    /**
     * Each delete request hands its own ad id to the callback with its reply, so a second delete
     * sent before the first reply changes neither the row nor the Ad the first updates.
     */
    private Handler forAd(final Handler callback, final long adServerId) {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                currentAdId = adServerId;
                callback.handleMessage(msg);
            }
        };
    }

    // Сделать запрос на удаление всех объявлений из закладок
    private void clearFavours() {
        ManagerNet.responseClearBookmarks(callbackClearBookmarks);
    }

    // Сделать запрос на удаление всех объявлений из сохраненных подписок
    private void clearSaveads() {
        ManagerNet.responseClearSaveAds(callbackClearSaveads);
    }

    // дозагрузка следующей страницы подписок
    private void responseMyListsSaveAdsMore() {
        // numberOfPages already points one past the last page received, so this asks for the next
        // page.
        ManagerNet.responseSaveads(callbackResponseSaveAds, numberOfPages, 20);
    }

    // ---------------
    // Работа с сетью
    // ---------------

    // нажатие на кнопку удалить закладку(ки)
    // отправка запросов на удаление и обновление списков
    private View.OnClickListener onClickDelete = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The outer catch only logs failures here, such as a null tag or a position outside
            // the list.
            try {
                if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                    // Delete views carry their row position as tag text. A tag that does not parse
                    // as a number leaves pos at -1, and no request is sent.
                    String position = v.getTag().toString();

                    int pos = -1;
                    try {
                        pos = Integer.parseInt(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (pos > -1) {
                        if (tabState.equals(BOOKMARKS)) {
                            responseDelBookmark(itemsGridBookmarks.getItems().get(pos).getId()); // запрос на удаление закладки
                        } else {
                            responseDelSaveAd(itemsGridSaveAds.getItems().get(pos).getId()); // запрос на удаление подписки
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // обратный метод, переключение параметра `isBookmark`
    private Handler callbackDelBookmark = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                try {
                    // The reply arrives as raw bytes in msg.obj and is decoded as a JSON object.
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.e("TAG", "CallbackDelSaveAd: " + obj);
                    // Only status ok counts as success.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        error = false;
                        Ad ad = Ad.find(Ad.class, currentAdId);
                        if (ad != null) {
                            // The local flag follows the server's favour field: a value above 0
                            // keeps the ad bookmarked.
                            ad.setFavour(obj.getInt("favour") > 0);
                            ad.save();
                        }

                        // Removes the row of the ad this reply is for, wherever it is now.
                        for (int i = itemsGridBookmarks.getItems().size() - 1; i >= 0; i--)
                            if (itemsGridBookmarks.getItems().get(i).getId() == currentAdId) itemsGridBookmarks.getItems().remove(i);
                        updateClearButton();
                        adapterBookmarks.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // error is cleared as soon as status is ok, so a failure later in the try block
            // is only logged and shows no toast.
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.ad_error_bookmark));
            }
        }
    };

    // обратный метод, переключение параметра `isSaveAd`
    private Handler callbackDelSaveAd = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.e("TAG", "CallbackDelSaveAd: " + obj);
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        error = false;
                        Ad ad = Ad.find(Ad.class, currentAdId);
                        if (ad != null) {
                            // The subscribed flag comes from the reply's subscribe field, and the
                            // local counter moves with it.
                            ad.setSavead(obj.getInt("subscribe") > 0);
                            int count = ad.getStatCountSaveAd();
                            // For example, a count of 5 and a reply of subscribe 0 give isSavead
                            // false and a count of 4; subscribe 1 gives 6.
                            if (ad.isSavead()) {
                                ad.setStatCountSaveAd(count + 1);
                            } else {
                                ad.setStatCountSaveAd(count - 1);
                            }
                            ad.save();
                        }

                        // As in the bookmark callback, the row of the ad this reply is for is
                        // removed.
                        for (int i = itemsGridSaveAds.getItems().size() - 1; i >= 0; i--)
                            if (itemsGridSaveAds.getItems().get(i).getId() == currentAdId) itemsGridSaveAds.getItems().remove(i);
                        updateClearButton();
                        adapterSaveads.notifyDataSetChanged();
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

    // Получает результат запроса на удаление списка закладок
    // и обновляет список
    private Handler callbackClearBookmarks = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    // Only status ok triggers the refetch.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        refreshBookmarks();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // error stays true only when there is no reply at all, so a reply with another
                // status or with bad JSON shows no toast.
                error = false;
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.mylists_error_saveads));
            }
        }
    };

    // Получает результат запроса на удаление списка подписок
    // и обновляет список
    private Handler callbackClearSaveads = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    // Only status ok triggers the refetch.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        refreshSaveAds();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The paging counter is reset to 1 on any non-null reply; refreshSaveAds above has
                // already sent its request before this reset.
                numberOfPages = 1;
                error = false;
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.mylists_error_saveads));
            }
        }
    };

    // Получает список закладок и передает его в адаптер
    private Handler callbackResponseBookmarks = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                // Replaces itemsGridBookmarks with the parsed result. The cast below expects
                // getItems to return an ArrayList.
                itemsGridBookmarks = ManagerJSONParsing.parseFavourLists((byte[]) msg.obj);
                ArrayList<SearchItem> itemsBookmarks = (ArrayList<SearchItem>) itemsGridBookmarks.getItems();
                // Creates the adapter on the first reply and appends on later ones, including
                // after refreshBookmarks.
                addItemsToGridAdapterBookmarks(itemsBookmarks);
                updateClearButton();
                error = false;
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.mylists_error_bookmarks));
            }
        }
    };

    // Получает список подписок и заполняет адаптер
    private Handler callbackResponseSaveAds = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean error = true;
            if (msg.obj != null) {
                // The first page becomes itemsGridSaveAds and the adapter's list; later pages are
                // appended to that same list, so grid positions index into it.
                SearchResult page = ManagerJSONParsing.parseSubscribeLists((byte[]) msg.obj);
                if (adapterSaveads == null) itemsGridSaveAds = page;
                ArrayList<SearchItem> itemsSaveAds = (ArrayList<SearchItem>) page.getItems();
                addItemsToGridAdapterSaveAds(itemsSaveAds);
                updateClearButton();
                // For example, the first reply moves numberOfPages from 1 to 2, so the next swipe
                // asks for page 2.
                numberOfPages++;
                error = false;
            }
            if (error) {
                ManagerApplication.getInstance().showToast(getResources().getString(R.string.mylists_error_saveads));
            }
        }
    };

    // по идентификатору загружаем в полном виде данные об обьявлении с сервера
    private void responseAd(long id) {
        // A new handler is made for each request, and it closes the progress dialog first in every
        // case.
        Handler callbackMessage = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                ManagerProgressDialog.dismiss();
                if (msg.obj != null) {
                    try {
                        JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                        if (obj.has("status")) {
                            // status ok opens the screen with the parsed ad's server id. An error
                            // with errcode access_denied shows a message, and any other reply does
                            // nothing.
                            if (obj.getString("status").equals("ok")) {
                                Ad adResponse = ManagerJSONParsing.parseAd(obj);
                                if (adResponse != null) {
                                    openActivityAd(adResponse.getServerId());
                                }
                            } else if (obj.getString("status").equals("error") && obj.getString("errcode").equals("access_denied")) {
                                ManagerApplication.getInstance().showToast(R.string.message_bookmarks_delete_or_draft);
                            }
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
