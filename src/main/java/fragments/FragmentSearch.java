/*
 * Shows a grid of items that is filled from one of four sources, tracked by StatusGrid: a general
 * feed, a text search, a category, or a filter result passed in as raw bytes. onViewCreated loads
 * the first page for the status given in the arguments, and pull-to-refresh loads the next page
 * for the current status. Each network reply arrives as a Message whose obj holds raw bytes, which
 * ManagerJSONParsing turns into a SearchResult. A search result either replaces or extends the
 * grid's adapter. Typing in the search field sends a query and keeps the grid from before the
 * first search, so that clearing the field can restore it. Tapping a cell fetches the ad and opens
 * it, or opens a stored copy when there is no connection.
 */
package fragments;

import activity.ActivityMain;

import adapter.AdapterSearchGrid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import interfaces.InterfaceActivityMain;

import java.util.ArrayList;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Ad;
import model.Category;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SearchItem;
import utils.SearchResult;

/**
 * The fragment handles its own pull-to-refresh and grid clicks, and its constructor takes the
 * activity callback. The annotation turns off the lint check that objects to a fragment
 * constructor with arguments.
 */
@SuppressLint("ValidFragment")
public class FragmentSearch extends Fragment implements SwipyRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    public static final String TAG = "Search";

    /**
     * The status decides which request onRefresh sends for the next page. onCreateView rebuilds it
     * from the "status" argument with values()[n], so the argument is a declaration index: 2 gives
     * CATEGORY.
     */
    public enum StatusGrid {
        FACE(0),
        SEARCH(1),
        CATEGORY(2),
        FILTER(3);

        private final int value;

        StatusGrid(int value) {
            this.value = value;
        }

        public int getNumber() {
            return value;
        }
    }

    private GridView containerSearchItems;
    private EditText editTextSearch;
    private SwipyRefreshLayout swipeRefreshLayout;
    private View rootView;

    private StatusGrid status;
    /**
     * Index of the last page requested. It starts at -1 and is set to 0 in onViewCreated; SEARCH
     * paging is refused while it is still -1.
     */
    private int numberOfPages = -1;
    private AdapterSearchGrid adapterSearchGrid;
    private Context context;
    private String lastSearch;
    private InterfaceActivityMain interfaceActivityMain;
    /**
     * When true, the next text change is only consumed: no search and no restore. onResume sets it
     * again.
     */
    private boolean isFirstSearch = true;
    /**
     * The most recently parsed reply. Its search id is sent with the search-more and category page
     * requests.
     */
    private SearchResult itemsGrid = new SearchResult();
    /**
     * The pre-search grid to restore when the field is cleared, or null when nothing is saved.
     */
    private SearchResult savedItemsGrid;
    // The status and page count of the grid saved in savedItemsGrid, restored with it.
    private StatusGrid savedStatus;
    private int savedNumberOfPages;

    /**
     * Loaded from the database by the id in the arguments. responseCategory dereferences it, so
     * CATEGORY and FILTER paging depend on it.
     */
    private Category category;

    /**
     * The callback is used by the filter button and to open an ad screen.
     */
    public FragmentSearch(InterfaceActivityMain interfaceActivityMain) {
        this.interfaceActivityMain = interfaceActivityMain;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //EDITTEXT KEYBOARD
    private TextView.OnEditorActionListener editSearchKeyboard = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId,
                                      KeyEvent event) {
            // && binds tighter than ||, so the test is IME DONE, or else a non-null Enter key-down
            // event. Returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                // Hides the soft keyboard before the query is sent.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // The watcher already searches on every edit, so this sends the current text
                // again.
                responseSearch(editTextSearch.getText().toString());
                return true;
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        context = rootView.getContext();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getLong returns 0 when the key is absent, and that 0 is then looked up as the
            // id.
            category = Category.find(Category.class, arguments.getLong(ActivityMain.KEY_CATEGORY));
            // A missing "status" reads as 0, which is FACE. An index outside 0..3 throws in
            // values()[statusNumber].
            int statusNumber = arguments.getInt("status");

            byte[] array = arguments.getByteArray(ActivityMain.KEY_BYTE_ARRAY);
            if (array != null) {
                // Only the FILTER branch of onViewCreated shows these parsed items directly.
                itemsGrid = ManagerJSONParsing.parseSearch(array);
            }
            setStatus(StatusGrid.values()[statusNumber]);

        } else {
            setStatus(StatusGrid.FACE);
        }

        initInterface(rootView);

        rootView.findViewById(R.id.btn_filter).setOnClickListener(onClickFilter);
        // Toggles the cursor as the layout height changes; see globalLayoutRootView.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutRootView);

        return rootView;
    }

    /**
     * Converts dp to pixels with the display density. For example, 200dp at density 2.0 gives 400
     * px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstSearch = true;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The page counter starts at 0 when the view is created with no adapter yet. The first
        // FACE request is therefore page 0, and each pull adds one.
        if (adapterSearchGrid == null) {
            numberOfPages = 0;
            if (status == StatusGrid.FILTER && itemsGrid != null) {
                createNewGridAdapter((ArrayList) itemsGrid.getItems());
            } else {
                if (status == StatusGrid.CATEGORY) {
                    responseCategory(true);
                } else {
                    responseFace(numberOfPages);
                }
            }
        } else {
            // After the view is recreated, the existing adapter is attached again. The loaded
            // items and the page counter are kept and nothing is requested again.
            containerSearchItems.setAdapter(adapterSearchGrid);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    private void initInterface(View rootView) {

        containerSearchItems = (GridView) rootView.findViewById(R.id.container_search_items);
        containerSearchItems.setOnItemClickListener(this);

        editTextSearch = (EditText) rootView.findViewById(R.id.search_edit_text);
        swipeRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipy);
        swipeRefreshLayout.setOnRefreshListener(this);
        rootView.findViewById(R.id.btn_qr_code).setOnClickListener(onClickQRCode);

        initEditText();
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        // The spinner is stopped at once. The request below runs without it, and its reply appends
        // cells.
        swipeRefreshLayout.setRefreshing(false);
        if (getStatus() == StatusGrid.FACE) {
            // FACE example: if page 2 was the last loaded, the counter becomes 3 and page 3 is
            // requested.
            numberOfPages++;
            responseFace(numberOfPages);
        } else if (getStatus() == StatusGrid.SEARCH) {
            if (itemsGrid != null && numberOfPages != -1) {
                // responseSearchMore increments the counter itself, so nothing is incremented
                // here.
                responseSearchMore();
            }

        } else if (getStatus() == StatusGrid.CATEGORY || getStatus() == StatusGrid.FILTER) {
            // Both CATEGORY and FILTER page through the category request. Every caller passes true
            // as its flag.
            numberOfPages++;
            responseCategory(true);
        }

    }

    /**
     * Replaces the adapter, so all cells shown before are dropped.
     */
    private void createNewGridAdapter(ArrayList<SearchItem> items) {
        adapterSearchGrid = new AdapterSearchGrid(context, R.layout.item_search, items);
        containerSearchItems.setAdapter(adapterSearchGrid);
    }

    private void addItemsToGridAdapter(ArrayList<SearchItem> items) {
        if (adapterSearchGrid == null) {
            createNewGridAdapter(items);
        } else {
            // Appends to the existing cells; notifyDataSetChanged makes the grid redraw them.
            adapterSearchGrid.addMoreItems(items);
            adapterSearchGrid.notifyDataSetChanged();
        }
    }

    private void initEditText() {
        // The cursor stays hidden until the field is touched or the keyboard enlarges the layout
        // gap.
        editTextSearch.setCursorVisible(false);
        editTextSearch.setOnEditorActionListener(editSearchKeyboard);
        editTextSearch.addTextChangedListener(editSearchWatcher);
        editTextSearch.setOnTouchListener(editTouch);
    }

    private TextWatcher editSearchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isFirstSearch) {
                // The first change after a resume only clears the flag.
                isFirstSearch = false;
            } else {
                // Clearing the field brings back the grid that was shown before searching started,
                // with its status and paging, then drops the saved copy so the next search saves a
                // fresh one.
                if (s.toString().length() == 0 && savedItemsGrid != null) {
                    ArrayList<SearchItem> items = (ArrayList) savedItemsGrid.getItems();
                    itemsGrid = savedItemsGrid;
                    numberOfPages = savedNumberOfPages;
                    setStatus(savedStatus);
                    if (adapterSearchGrid == null) {
                        createNewGridAdapter(items);
                    } else {
                        // Clearing first keeps search cells from staying in front of the restored
                        // list.
                        adapterSearchGrid.clear();
                        addItemsToGridAdapter(items);
                    }
                    savedItemsGrid = null;
                } else {
                    // Empty text with nothing saved also lands here; responseSearch logs it but
                    // sends nothing.
                    responseSearch(s.toString());
                }

            }
        }
    };

    private View.OnTouchListener editTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            editTextSearch.setCursorVisible(true);
            // Returning false lets the EditText still handle the touch, for focus and the
            // keyboard.
            return false;
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutRootView = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            if (rootView != null) {
                // The gap between the window's root view and this fragment's root shows how much
                // was covered. Example at density 2.0: root 1920, fragment 1100, gap 820 ≥ 400 px,
                // so the cursor is shown.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                float px = dpToPx(rootView.getContext(), 200);
                if (heightDiff < px) {
                    editTextSearch.setCursorVisible(false);
                } else {
                    editTextSearch.setCursorVisible(true);
                }
            }
        }
    };

    private void responseFace(int numberPage) {
        // The status becomes FACE before the request, so the next refresh pages the feed.
        setStatus(StatusGrid.FACE);
        try {
            ManagerNet.responseFace(callbackResponseFace, numberPage);
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Handler callbackResponseFace = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                ArrayList<SearchItem> items;
                // itemsGrid is replaced by each page, so it holds the latest page's search id, not
                // all cells.
                itemsGrid = ManagerJSONParsing.parseSearch((byte[]) msg.obj);
                items = (ArrayList<SearchItem>) itemsGrid.getItems();
                if (adapterSearchGrid == null) {
                    createNewGridAdapter(items);
                } else {
                    addItemsToGridAdapter(items);
                }
            }

            super.handleMessage(msg);
        }

    };

    private void responseAd(long id) {

        // A fresh handler per request keeps the id-specific handling local to this call.
        Handler callbackMessage = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    JSONObject obj = null;
                    try {
                        // The bytes are decoded with the platform default charset.
                        obj = new JSONObject(new String((byte[]) msg.obj));
                        if (obj.has("status")) {
                            if (obj.getString("status").equals("ok")) {
                                Ad ad = ManagerJSONParsing.parseAd(obj);
                                if (ad != null) {
                                    // Opens the screen by the parsed server id. A null parse opens
                                    // nothing.
                                    interfaceActivityMain.openActivityAd(ad.getServerId());
                                }

                            } else if (obj.getString("status").equals("error")) {
                                // A missing "errcode" throws JSONException, which is caught below.
                                // Other error codes are ignored without a message.
                                if (obj.getString("errcode").equals("access_denied")) {
                                    ManagerApplication.getInstance().showToast(R.string.message_bookmarks_delete_or_draft);
                                }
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

    private void responseSearchMore() {
        // Example: after page 0, the counter becomes 1 and page 1 of the same search id is
        // requested.
        numberOfPages++;
        ManagerNet.responseSearchMore(callbackResponseSearch, itemsGrid.getSearchId(), numberOfPages);
    }

    /**
     * Shared by search-more and category replies. Each non-null reply is appended to the grid.
     */
    private Handler callbackResponseSearch = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ArrayList<SearchItem> items = null;
            if (msg.obj != null) {
                itemsGrid = ManagerJSONParsing.parseSearch((byte[]) msg.obj);
                items = (ArrayList<SearchItem>) itemsGrid.getItems();
                if (adapterSearchGrid == null) {
                    createNewGridAdapter(items);
                } else {
                    addItemsToGridAdapter(items);
                }

            }

        }
    };

    private void responseSearch(String search) {
        Bundle b = new Bundle();
        // The analytics event is logged on every call, even for an empty query.
        String value = "Search: " + search;
        b.putString("value", value);
        FirebaseAnalytics.getInstance(getContext()).logEvent("view_item", b);
        lastSearch = search;
        // An empty query records lastSearch, but it keeps the status and sends no request.
        if (!TextUtils.isEmpty(lastSearch)) {
            // The original status is saved only when leaving a non-search mode. For example,
            // CATEGORY then searches "a" and "ab" keep CATEGORY as the status to restore.
            if (getStatus() != StatusGrid.SEARCH) savedStatus = getStatus();
            setStatus(StatusGrid.SEARCH);

            Handler callbackMessage = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.obj != null) {
                        // The grid is saved only once, on the first search result. Later searches
                        // in a row keep the pre-search grid as the one to restore: every cell it
                        // shows, not only the last page loaded.
                        if (savedItemsGrid == null) {
                            // savedItemsGrid is the same object as itemsGrid, so the setItems
                            // below also changes the current result.
                            savedItemsGrid = itemsGrid;
                            savedNumberOfPages = numberOfPages;
                            if (adapterSearchGrid != null) {
                                ArrayList<SearchItem> shown = new ArrayList<>();
                                for (int i = 0; i < adapterSearchGrid.getCount(); i++) shown.add(adapterSearchGrid.getItem(i));
                                savedItemsGrid.setItems(shown);
                            }
                        }

                        SearchResult reply = ManagerJSONParsing.parseSearch((byte[]) msg.obj);
                        if (reply != null) {
                            // Replies for an older query are dropped. Typing "ca" then "cat": a
                            // late reply for "ca" no longer matches lastSearch and is ignored.
                            if (!TextUtils.isEmpty(reply.getSearchText())
                                    && reply.getSearchText().equals(lastSearch)) {
                                itemsGrid = reply;
                                // A matching reply restarts paging at 0 and replaces the whole
                                // grid.
                                numberOfPages = 0;
                                createNewGridAdapter((ArrayList) itemsGrid.getItems());
                            }
                        }
                    }
                }
            };

            ManagerNet.responseSearch(callbackMessage, search);
        }
    }

    private void responseCategory(boolean isFirstRun) {
        // The request carries the category's server id, the current search id and the page
        // counter. The reply goes to callbackResponseSearch, which appends it.
        ManagerNet.responseCategory(callbackResponseSearch, category.getServerId(), itemsGrid.getSearchId(), numberOfPages, isFirstRun);
    }


    private View.OnClickListener onClickQRCode = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Starts the ZXing barcode scanner from the host activity.
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.initiateScan();
        }
    };

    View.OnClickListener onClickFilter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The host activity decides what the filter button does.
            interfaceActivityMain.onClickFilter();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The tag is the adapter's ViewHolder, which carries the tapped SearchItem. Cells without
        // a tag are ignored.
        if (view.getTag() != null) {
            // The stored ad is looked up before the connection check, so it is ready for the
            // offline branch.
            Ad ad = Ad.find(Ad.class, ((AdapterSearchGrid.ViewHolder) view.getTag()).getSearchItem().getId());
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                responseAd(((AdapterSearchGrid.ViewHolder) view.getTag()).getSearchItem().getId());
            } else {
                // Offline with no stored copy, the tap does nothing.
                if (ad != null) {
                    interfaceActivityMain.openActivityAd(ad.getServerId());
                }
            }

        }
    }

    public StatusGrid getStatus() {
        return status;
    }

    /**
     * Only records the mode. Nothing is reloaded until a refresh or a request uses it.
     */
    public void setStatus(StatusGrid status) {
        this.status = status;
    }

}
