package ui;

import adapter.AdapterListAd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import interfaces.InterfaceActivityListAd;
import interfaces.InterfaceContainerListAdCheckBotomPanel;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import managers.ManagerAd;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;

import model.Ad;

import utils.Constants;

/**
 * One list of the user's own ads (a tab of ActivityMyListAd) with its bottom edit panel. The list
 * is named by the android:tag of the view in the layout: 1 actual (statuses 1 and 101), 2 sales,
 * 0 drafts, the same tags ManagerAd uses. The lists live in ManagerAd; pages are fetched from the
 * server once per session and on a reload request, then every list is re-read from the database.
 * The host activity must implement InterfaceActivityListAd.
 */
public class ContainerListAd extends RelativeLayout implements Observer, InterfaceContainerListAdCheckBotomPanel {

    private int currentTag;
    private RecyclerView recyclerView;
    private AdapterListAd adapter;
    private InterfaceActivityListAd interfaceActivity;
    private View containerEdit;
    private TextView titleNotAd;
    private View btnSetBuy;
    private View btnEdit;
    private View btnDelete;
    /**
     * Last page asked from the server; the next scroll to the end asks for the one after it.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    public ContainerListAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContainerListAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The tag comes from android:tag in the layout, so it must be set there.
        currentTag = Integer.parseInt(getTag().toString());
        interfaceActivity = (InterfaceActivityListAd) context;

        LayoutInflater.from(context).inflate(R.layout.container_list_items, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_items);
        containerEdit = findViewById(R.id.container_edit);
        titleNotAd = (TextView) findViewById(R.id.title_not_items);
        titleNotAd.setText(R.string.title_not_ads_in_list);
        btnSetBuy = findViewById(R.id.btn_panel_set_buy);
        btnEdit = findViewById(R.id.btn_panel_edit);
        btnDelete = findViewById(R.id.btn_panel_delete);
        btnSetBuy.setOnClickListener(onClickSetBuy);
        btnEdit.setOnClickListener(onClickEdit);
        btnDelete.setOnClickListener(onClickDelete);
        // Only actual ads can be marked as sold.
        btnSetBuy.setVisibility(currentTag == 1 ? VISIBLE : GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AdapterListAd(context, getListByTag(), currentTag, interfaceActivity, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);

        checkTitleNotAd();
        checkLoadFromServer();
    }

    public AdapterListAd getAdapter() {
        return adapter;
    }

    public int getCurrentTag() {
        return currentTag;
    }

    public View getContainerEdit() {
        return containerEdit;
    }

    public void setModeEdit() {
        adapter.resetDataSelected();
        containerEdit.setVisibility(VISIBLE);
        checkButtons();
    }

    public void setModeNormal() {
        adapter.resetDataSelected();
        containerEdit.setVisibility(GONE);
    }

    /**
     * The "no ads here" title is shown only when this list is empty while other lists have ads;
     * with no ads at all the activity shows its own empty screen.
     */
    public void checkTitleNotAd() {
        if (adapter.getItemCount() == 0 && getManagerAd().isExsistAd()) {
            titleNotAd.setVisibility(VISIBLE);
        } else {
            titleNotAd.setVisibility(GONE);
        }
    }

    @Override
    public void checkButtons() {
        checkBtnPublicate();
        checkBtnEdit();
        checkBtnDelete();
    }

    /**
     * The panel's only change of publication state is "sold", offered on the actual list.
     */
    @Override
    public void checkBtnPublicate() {
        setButtonEnabled(btnSetBuy, currentTag == 1 && adapter.isCheckItems());
    }

    /**
     * Editing opens one ad, so exactly one must be checked.
     */
    @Override
    public void checkBtnEdit() {
        setButtonEnabled(btnEdit, adapter.getCountSelectedCell() == 1);
    }

    @Override
    public void checkBtnDelete() {
        setButtonEnabled(btnDelete, adapter.isCheckItems());
    }

    private void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    private OnClickListener onClickSetBuy = new OnClickListener() {
        @Override
        public void onClick(View v) {
            interfaceActivity.setSalesSelectedAds();
        }
    };

    private OnClickListener onClickEdit = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection holds server ids; the activity expects the local id.
            Ad ad = Ad.find(Ad.class, adapter.getArrayCheckItemsServerId().get(0));
            if (ad != null) {
                interfaceActivity.openActivityEdit(ad.getId());
            }
        }
    };

    private OnClickListener onClickDelete = new OnClickListener() {
        @Override
        public void onClick(View v) {
            interfaceActivity.removeSelectedItems();
        }
    };

    /**
     * null: re-read the list from the database; an Integer equal to this tag: the same for this
     * list only; -186: sort by the manager's sort type and vector; 151: reload from the server.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            refreshList();
        } else if (data instanceof Integer) {
            int tag = (Integer) data;
            if (tag == Constants.SORT_DATA) {
                sortList();
            } else if (tag == Constants.NOTIFICATION_RELOAD_DATA) {
                reloadFromServer();
            } else if (tag == currentTag) {
                refreshList();
            }
        }
    }

    private void refreshList() {
        getManagerAd().resetListByTag(currentTag);
        adapter.setListAd(getListByTag());
        adapter.notifyDataSetChanged();
        checkTitleNotAd();
    }

    /**
     * Sort types follow Constants: 0 date, 1 price, 2 title. Vector 1 (and the "none" marker -200)
     * is ascending, 0 descending.
     */
    private void sortList() {
        ManagerAd managerAd = getManagerAd();
        String column;
        switch (managerAd.getCurrentSortType()) {
            case Constants.SORT_BY_PRICE:
                column = "price";
                break;
            case Constants.SORT_BY_TITLE:
                column = "title";
                break;
            default:
                column = "publicate_date_calendar";
                break;
        }
        int vector = managerAd.getCurrentSortVector() == Constants.SORT_VECTOR_TOP
                ? Constants.SORT_VECTOR_TOP : Constants.SORT_VECTOR_BOTTOM;
        ArrayList<Ad> list = new ArrayList<>(Ad.getListByTypeActualSort(managerAd.getUsrUserPasp(), column, vector, getStatusesByTag()));
        switch (currentTag) {
            case 0:
                managerAd.setListAdDrafts(list);
                break;
            case 2:
                managerAd.setListAdSales(list);
                break;
            default:
                managerAd.setListAdActual(list);
                break;
        }
        adapter.setListAd(list);
        adapter.notifyDataSetChanged();
    }

    private ArrayList<Ad> getListByTag() {
        switch (currentTag) {
            case 0:
                return getManagerAd().getListAdDrafts();
            case 2:
                return getManagerAd().getListAdSales();
            default:
                return getManagerAd().getListAdActual();
        }
    }

    private Integer[] getStatusesByTag() {
        switch (currentTag) {
            case 0:
                return new Integer[]{Ad.STATUS_DRAFT};
            case 2:
                return new Integer[]{Ad.STATUS_SALES};
            default:
                return new Integer[]{Ad.STATUS_ACTIVE, Ad.STATUS_MODERATION};
        }
    }

    /**
     * The first page is fetched once per session (pref list_sessions_reuest + tag); later opens
     * show the stored ads.
     */
    private void checkLoadFromServer() {
        if (ManagerApplication.getInstance().isAuthUser()
                && !getManagerAd().isSendToCurrentSessionByTag(currentTag)
                && ManagerApplication.getInstance().isConnectToInternet(false)) {
            responsePage(1);
        }
    }

    private void reloadFromServer() {
        if (ManagerApplication.getInstance().isAuthUser()
                && ManagerApplication.getInstance().isConnectToInternet(false)) {
            isLastPage = false;
            responsePage(1);
        }
    }

    private void responsePage(int page) {
        isLoading = true;
        currentPage = page;
        // The tag is also the status filter of the request (1 asks for 1 and 101).
        getManagerAd().responseGetPage(callbackGetPage, page, currentTag);
    }

    private Handler callbackGetPage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLoading = false;
            if (ManagerJSONParsing.checkStatus(msg)) {
                ArrayList<Ad> list = ManagerJSONParsing.parseAdList((byte[]) msg.obj);
                isLastPage = list.size() < ManagerAd.PAGE_SIZE;
                ManagerApplication.getInstance().getSharedManager().putKeyBoolean("list_sessions_reuest" + currentTag, true);
                // A reply can move an ad from one list to another (for example after "sold"), so
                // every list and the activity are refreshed from the database.
                getManagerAd().callingNotifyObservers();
            }
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // At the end of the list the next page is asked for, one request at a time.
            if (dy > 0 && !isLoading && !isLastPage && !recyclerView.canScrollVertically(1)
                    && ManagerApplication.getInstance().isConnectToInternet(false)) {
                responsePage(currentPage + 1);
            }
        }
    };

    /**
     * ManagerAd is released when the activity closes, so the current instance is always asked for.
     */
    private ManagerAd getManagerAd() {
        return ManagerAd.getInstance();
    }
}
