package ui;

import adapter.AdapterListOrders;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import interfaces.InterfaceActivityListAd;
import interfaces.InterfaceContainerListAdCheckBotomPanel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerOrders;

import model.OrderMy;

import utils.Constants;
import utils.ObserverObjectCalling;

/**
 * One list of the user's orders (a tab of ActivityMyOrders). The list is named by the android:tag
 * of the view in the layout: 0 purchases (the user is the buyer), 1 sales (the user is the
 * seller), the member codes of OrderMy. The lists live in ManagerOrders, which the activity resets
 * when it opens, so the list is re-read from the database and fetched from the server each time
 * the view is attached. Orders have no bulk actions, so the edit panel stays hidden.
 * The host activity must implement InterfaceActivityListAd.
 */
public class ContainerListMyOrders extends RelativeLayout implements Observer, InterfaceContainerListAdCheckBotomPanel {

    private static final int PAGE_SIZE = 20;

    private int currentTag;
    private AdapterListOrders adapter;
    private TextView titleNotOrders;
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean isLastPage = false;

    public ContainerListMyOrders(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContainerListMyOrders(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The tag comes from android:tag in the layout, so it must be set there.
        currentTag = Integer.parseInt(getTag().toString());

        LayoutInflater.from(context).inflate(R.layout.container_list_items, this, true);
        findViewById(R.id.container_edit).setVisibility(GONE);
        titleNotOrders = (TextView) findViewById(R.id.title_not_items);
        titleNotOrders.setText(R.string.title_not_orders_in_list);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AdapterListOrders(context, getListByTag(), currentTag, (InterfaceActivityListAd) context, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(onScrollListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ManagerOrders.getInstance().addObserver(this);
        ManagerOrders.getInstance().resetDataFromBaseByTag(currentTag);
        refreshList();
        if (ManagerApplication.getInstance().isAuthUser()
                && ManagerApplication.getInstance().isConnectToInternet(false)) {
            isLastPage = false;
            responsePage(1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ManagerOrders.getInstance().deleteObserver(this);
        super.onDetachedFromWindow();
    }

    public AdapterListOrders getAdapter() {
        return adapter;
    }

    public void setModeEdit() {
        adapter.resetAll();
    }

    public void setModeNormal() {
        adapter.resetAll();
    }

    /**
     * Nothing to enable: orders have no bottom panel.
     */
    @Override
    public void checkButtons() {
    }

    @Override
    public void checkBtnPublicate() {
    }

    @Override
    public void checkBtnEdit() {
    }

    @Override
    public void checkBtnDelete() {
    }

    /**
     * 150: sort by the manager's sort type and vector; 160 with this tag as id: re-read this list
     * from the database; 170: the lists were loaded from the server. Other tags are not for it.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof ObserverObjectCalling) {
            ObserverObjectCalling object = (ObserverObjectCalling) data;
            if (object.getTag() == ObserverObjectCalling.TAG_SORT_DATA) {
                sortList();
            } else if (object.getTag() == ObserverObjectCalling.TAG_OBJECT_UPDATE && object.getId() == currentTag) {
                ManagerOrders.getInstance().resetDataFromBaseByTag(currentTag);
                refreshList();
            } else if (object.getTag() == ObserverObjectCalling.TAG_RELOAD_DATA_FROM_SERVER) {
                refreshList();
            }
        }
    }

    private void refreshList() {
        adapter.setListOrders(getListByTag());
        sortList();
        titleNotOrders.setVisibility(adapter.getItemCount() == 0 ? VISIBLE : GONE);
    }

    /**
     * Sort types follow Constants: 0 date of the last status, 1 price, 2 title. Vector 1 is
     * ascending, 0 descending.
     */
    private void sortList() {
        final int sortType = ManagerOrders.getInstance().getCurrentSortType();
        final boolean ascending = ManagerOrders.getInstance().getCurrentSortVector() != Constants.SORT_VECTOR_TOP;
        Collections.sort(getListByTag(), new Comparator<OrderMy>() {
            @Override
            public int compare(OrderMy o1, OrderMy o2) {
                int result;
                switch (sortType) {
                    case Constants.SORT_BY_PRICE:
                        result = Double.compare(o1.getPrice(), o2.getPrice());
                        break;
                    case Constants.SORT_BY_TITLE:
                        result = compareText(o1.getTitle(), o2.getTitle());
                        break;
                    default:
                        result = Long.compare(getTime(o1.getTimeStatus()), getTime(o2.getTimeStatus()));
                        break;
                }
                return ascending ? result : -result;
            }
        });
        adapter.notifyDataSetChanged();
    }

    private static long getTime(Calendar calendar) {
        return calendar == null ? 0 : calendar.getTimeInMillis();
    }

    private static int compareText(String s1, String s2) {
        return (s1 == null ? "" : s1).compareToIgnoreCase(s2 == null ? "" : s2);
    }

    private ArrayList<OrderMy> getListByTag() {
        if (currentTag == OrderMy.TAG_MEMBER_SELLER) {
            return ManagerOrders.getInstance().getListSeller();
        }
        return ManagerOrders.getInstance().getListBuyer();
    }

    private void responsePage(int page) {
        isLoading = true;
        currentPage = page;
        // userType is the member code, the same as the tag.
        ManagerNet.responseGetOrderPage(callbackGetPage, page, PAGE_SIZE, currentTag);
    }

    private Handler callbackGetPage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLoading = false;
            if (msg.obj != null) {
                ArrayList<OrderMy> list = ManagerJSONParsing.parseOrders((byte[]) msg.obj);
                isLastPage = list.size() < PAGE_SIZE;
                ManagerOrders.getInstance().resetDataFromBaseByTag(currentTag);
                ManagerOrders.getInstance().callingNotifyObserversUploadingDataFromServer();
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
}
