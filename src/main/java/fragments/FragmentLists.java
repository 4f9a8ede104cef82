/*
 * Shows the signed-in user's bookmarks and subscriptions in two grids, switched by tabs. onAttach
 * takes the host as InterfaceActivityMain. onCreateView builds the grids and tabs, then calls
 * loadLists, which either starts two server requests or fills both grids at once from stored ads.
 * Each server reply arrives on its own Handler, is parsed into SearchItem lists and given to
 * setItems. A tap reads the server id from the tile's ViewHolder tag and opens the ad through the
 * host, fetching it first through responseAd when online.
 */
package fragments;

import adapter.AdapterSearchGrid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mifors.akano.R;

import interfaces.InterfaceActivityMain;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Ad;

import org.json.JSONException;
import org.json.JSONObject;

import utils.SearchItem;

/**
 * The "Lists" page of the main screen: the user's bookmarks and subscriptions, the same lists as
 * ActivityMyBookmarks, in two tabs and read-only (deleting stays in ActivityMyBookmarks). Online
 * the lists come from the server (first page of subscriptions), offline from the stored ads. A tap
 * opens the ad through the host. The host must implement InterfaceActivityMain.
 */
public class FragmentLists extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "Lists";

    private InterfaceActivityMain listener;
    private GridView containerBookmarks;
    private GridView containerSaveads;

    public FragmentLists() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement the interface.
        listener = (InterfaceActivityMain) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_lists, container, false);

        containerBookmarks = (GridView) view.findViewById(R.id.container_bookmarks);
        // Both grids share this fragment as their click listener, so onItemClick works the same
        // for either tab.
        containerBookmarks.setOnItemClickListener(this);
        containerSaveads = (GridView) view.findViewById(R.id.container_saveads);
        containerSaveads.setOnItemClickListener(this);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mylists_tab_bookmarks));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.mylists_tab_savead));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The listener is added after the tabs, so the visibility before the first tab change
        // comes from the layout.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is bookmarks, tab 1 subscriptions.
                containerBookmarks.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                containerSaveads.setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        loadLists();

        return view;
    }

    private void loadLists() {
        // A guest has no lists; the grids stay empty.
        if (!ManagerApplication.getInstance().isAuthUser()) {
            return;
        }
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            // Both requests start together; each reply fills only its own grid, in whichever order
            // they arrive.
            ManagerNet.responseBookmarks(callbackResponseBookmarks);
            ManagerNet.responseSaveads(callbackResponseSaveAds, 1, 20);
        } else {
            setItems(containerBookmarks, getItemsFromDB(Ad.getAdsFavours(true), false));
            setItems(containerSaveads, getItemsFromDB(Ad.getAdsSubscribes(true), true));
        }
    }

    private void setItems(GridView grid, ArrayList<SearchItem> items) {
        // A reply can arrive after the fragment has left its activity. The adapter then has no
        // Context, so the grid is left as it was.
        if (getActivity() != null) {
            grid.setAdapter(new AdapterSearchGrid(getActivity(), R.layout.item_search, items));
        }
    }

    /**
     * The item id is the ad's server id, as in the server lists. Subscriptions show the saved
     * price, bookmarks the price text.
     */
    private ArrayList<SearchItem> getItemsFromDB(List<Ad> ads, boolean isSaveads) {
        ArrayList<SearchItem> items = new ArrayList<>();
        // A null list gives an empty grid instead of an error.
        if (ads != null) {
            for (Ad ad : ads) {
                SearchItem searchItem = new SearchItem();
                searchItem.setId(ad.getServerId());
                searchItem.setTitle(ad.getTitle());
                // The saved price is turned into text directly, so 1500 shows as "1500".
                searchItem.setPrice(isSaveads ? "" + ad.getSaveadPrice() : ad.getPriceText());
                searchItem.setPictureURL(ad.getPictureUrlDefault());
                items.add(searchItem);
            }
        }
        return items;
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the fragment, so the grid
     * is updated on that thread.
     */
    private Handler callbackResponseBookmarks = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null obj means no usable response, so the user sees a toast and the grid stays
            // empty.
            if (msg.obj != null) {
                setItems(containerBookmarks, (ArrayList<SearchItem>) ManagerJSONParsing.parseFavourLists((byte[]) msg.obj).getItems());
            } else {
                ManagerApplication.getInstance().showToast(R.string.mylists_error_bookmarks);
            }
        }
    };

    private Handler callbackResponseSaveAds = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                setItems(containerSaveads, (ArrayList<SearchItem>) ManagerJSONParsing.parseSubscribeLists((byte[]) msg.obj).getItems());
            } else {
                ManagerApplication.getInstance().showToast(R.string.mylists_error_saveads);
            }
        }
    };

    /**
     * Online the ad is fetched first, since the ad screen shows only stored ads; offline it opens
     * only if the ad is stored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tile without a tag has no item and is ignored.
        if (view.getTag() != null) {
            long serverId = ((AdapterSearchGrid.ViewHolder) view.getTag()).getSearchItem().getId();
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                responseAd(serverId);
            } else {
                // The server id from the grid is used as the lookup key. Nothing happens when no
                // stored ad is found.
                Ad ad = Ad.find(Ad.class, serverId);
                if (ad != null) {
                    listener.openActivityAd(ad.getServerId());
                }
            }
        }
    }

    private void responseAd(long id) {
        // A new Handler for each tap, so replies to several taps are handled separately.
        Handler callbackMessage = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.obj != null) {
                    try {
                        // The body is decoded with the platform's default charset.
                        JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                        if (obj.has("status")) {
                            if (obj.getString("status").equals("ok")) {
                                Ad ad = ManagerJSONParsing.parseAd(obj);
                                if (ad != null) {
                                    listener.openActivityAd(ad.getServerId());
                                }
                            } else if (obj.getString("status").equals("error") && obj.optString("errcode").equals("access_denied")) {
                                ManagerApplication.getInstance().showToast(R.string.message_bookmarks_delete_or_draft);
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is only printed, and the tap has no visible effect.
                        e.printStackTrace();
                    }
                }
            }
        };
        ManagerNet.responseGetAd(callbackMessage, id);
    }
}
