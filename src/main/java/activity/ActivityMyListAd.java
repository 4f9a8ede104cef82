/*
 * Shows the user's own ads in three tabs, each backed by a ContainerListAd, with all three lists
 * and this activity observing one shared ManagerAd instance. Every manager notification re-runs
 * updateDataLists and checkInterface, so the empty placeholder, the toolbar and the sort controls
 * always follow the visible list. Opening an ad usually goes through a server fetch: the Handler
 * callbacks read the reply and route to the description screen or the editor according to the ad's
 * status. An edit mode, entered from the action bar, lets the user check items and then delete
 * them or change their status. Sort rows store their type and direction in the manager, and
 * observers re-sort on notification.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.mifors.akano.R;

import interfaces.InterfaceActivityListAd;

import io.fabric.sdk.android.Fabric;

import java.util.Observable;
import java.util.Observer;

import managers.ManagerAd;
import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Ad;

import org.json.JSONException;

import ui.ContainerListAd;

/**
 * Implements Observer so ManagerAd notifications refresh this screen, and InterfaceActivityListAd
 * so the list containers can call back for selection, deletion, status changes and opening ads.
 */
public class ActivityMyListAd extends Activity implements
        Observer,
        InterfaceActivityListAd {
    /**
     * Cached manager reference; read it only through getManagerAd so it is fetched lazily on first
     * use.
     */
    private ManagerAd managerAd;
    private ContainerListAd containerActive;
    private ContainerListAd containerDrafts;
    private ContainerListAd containerSales;
    private View btnAddNewAd;
    private View containerSort;
    private TextView titleSort;
    private ImageView imgArrowSort;
    private View actionBarEdit;
    private View btnActionBarSelected;
    private View containerNotads;
    private TabLayout tabLayout;
    /**
     * Tag values kept on the select-all button; each one records which action the button's next
     * click performs, and onClickSelectedAll compares against TAG_SELECTED_ALL.
     */
    private final String TAG_SELECTED_ALL = "selected_all";
    private final String TAG_UNSELECTED_ALL = "unselected_all";
    /**
     * Request code used for every child activity started here; onActivityResult reacts to results
     * only for this code.
     */
    public static final int REQUEST_CODE_UPDATE = 100;
    /**
     * Result 200 resets and notifies only list tag 0; results 250 and 300 both trigger a full data
     * reload.
     */
    public static final int RESULT_CODE_UPDATE_OK = 200;
    public static final int RESULT_CODE_UPDATE_ALL_OK = 250;
    public static final int RESULT_CODE_PUBLISH_OK = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_list_ad);
        // Analytics setup is wrapped so that any failure only prints a stack trace and never stops
        // the screen from loading.
        try {
            if (!Fabric.isInitialized())
                Fabric.with(this, new Crashlytics());

            Answers.getInstance().logCustom(new CustomEvent("ActivityMyListAd"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Order matters: initInterface must run first because getContainerSelected reads
        // tabLayout, which every later call depends on.
        initInterface();
        getManagerAd().addObserver(this);
        // Sets the placeholder visibility at once instead of waiting for the first manager
        // notification.
        updateDataLists();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the toolbar and sort controls whenever the screen returns, for example after a
        // child activity changed the data.
        checkInterface();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three containers are detached before removeInstance is called on the manager; the
        // cached managerAd field itself stays set.
        getManagerAd().deleteObserver(containerActive);
        getManagerAd().deleteObserver(containerDrafts);
        getManagerAd().deleteObserver(containerSales);
        getManagerAd().removeInstance();
    }

    private void initInterface() {
        containerSort = findViewById(R.id.container_dialog_sort);
        titleSort = findViewById(R.id.title_sort);
        imgArrowSort = findViewById(R.id.img_arrow_sort);
        btnAddNewAd = findViewById(R.id.btn_add_new_ad);
        actionBarEdit = findViewById(R.id.action_bar_edit);
        btnActionBarSelected = findViewById(R.id.btn_selected);
        containerNotads = findViewById(R.id.container_not_ads);
        containerActive = findViewById(R.id.container_ad_active);
        containerSales = findViewById(R.id.container_ad_sales);
        containerDrafts = findViewById(R.id.container_ad_drafts);

        // Each container observes the manager so that it can refresh its own list when the manager
        // notifies.
        getManagerAd().addObserver(containerActive);
        getManagerAd().addObserver(containerSales);
        getManagerAd().addObserver(containerDrafts);

        tabLayout = findViewById(R.id.tab_layout);
        // Tab tags 0, 1 and 2 match the positions handled by the switch below and by
        // getContainerSelected.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_actual).setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_sales).setTag(1));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_drafts).setTag(2));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs always leaves edit mode first, so checked items never carry over
                // to another list; null is passed because the handler does not read the view.
                onClickActionBarEditBtnCancel(null);

                // Exactly one container is visible at a time, and the same position decides which
                // container getContainerSelected returns.
                switch (tab.getPosition()) {
                    case 0:
                        containerActive.setVisibility(View.VISIBLE);
                        containerSales.setVisibility(View.GONE);
                        containerDrafts.setVisibility(View.GONE);
                        break;
                    case 1:
                        containerActive.setVisibility(View.GONE);
                        containerSales.setVisibility(View.VISIBLE);
                        containerDrafts.setVisibility(View.GONE);
                        break;
                    case 2:
                        containerActive.setVisibility(View.GONE);
                        containerSales.setVisibility(View.GONE);
                        containerDrafts.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
                // Re-evaluates the toolbar for the newly visible list, which may be empty while
                // the previous one was not.
                checkInterface();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_UPDATE) {
            switch (resultCode) {
                case RESULT_CODE_UPDATE_OK:
                    // Only list tag 0 is reset, and only observers for that tag are notified.
                    getManagerAd().resetListByTag(0);
                    getManagerAd().callingNotifyObserversTag(0);
                    break;
                case RESULT_CODE_UPDATE_ALL_OK:
                    getManagerAd().callingNotifyObserversReloadData();
                    break;
                case RESULT_CODE_PUBLISH_OK:
                    getManagerAd().callingNotifyObserversReloadData();
                    break;
            }
        }
    }

    @Override
    public void checkTextButtonActionBarSelectedAll() {
        // Called after selection changes: when every item is checked the button switches to its
        // reset-all state, otherwise back to select-all.
        if (getContainerSelected().getAdapter().isCheckAll()) {
            setButtonActionBarSelectedAllReset(findViewById(R.id.btn_selected_all));
        } else {
            setButtonActionBarSelectedAllSelected(findViewById(R.id.btn_selected_all));
        }
    }

    @Override
    public void removeSelectedItems() {
        // Sends status 3 for every checked server id in the visible list; without a connection no
        // request is sent and no progress bar appears.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.title_deleteng, false);
            getManagerAd().responseChangeStatusAd(getContainerSelected().getAdapter().getArrayCheckItemsServerId(), 3);
        }
    }

    @Override
    public void setSalesSelectedAds() {
        // Same flow as removal but with status 2, and the request is sent only when at least one
        // item is checked.
        if (ManagerApplication.getInstance().isConnectToInternet(true)) {
            ManagerProgressDialog.showProgressBar(this, R.string.message_ad_change_status_set_buy, false);
            if (getContainerSelected().getAdapter().getArrayCheckItemsServerId().size() > 0) {
                getManagerAd().responseChangeStatusAd(getContainerSelected().getAdapter().getArrayCheckItemsServerId(), 2);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes any progress dialog first; in edit mode it only returns to normal
        // mode instead of leaving the screen.
        ManagerProgressDialog.dismiss();
        if (getManagerAd().isModeEdit()) {
            setModeNormal();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void openActivityDescription(long localId) {
        // Containers tagged 1, 2 or 101 fetch the ad from the server and let callbackCompleteGetAd
        // pick the screen, tag 0 goes through openActivityEdit, and any other tag does nothing.
        int currentTag = getContainerSelected().getCurrentTag();
        if (currentTag == 1 || currentTag == 2 || currentTag == 101) {
            // localId is the local database id, while the server request needs the ad's server id.
            Ad ad = Ad.findById(Ad.class, localId);
            if (ad != null) {
                ManagerNet.responseGetAd(callbackCompleteGetAd, ad.getServerId());
            }
        } else if (currentTag == 0) {
            openActivityEdit(localId);
        }
    }

    public void openActivityAddNewAd() {
        startActivityForResult(new Intent(this, ActivityNewAd.class), REQUEST_CODE_UPDATE);
    }

    /**
     * Every caller passes a local database id despite the parameter name; the lookup tries
     * findById, then find, and the editor receives the found ad's local id.
     */
    private void startActivityEdit(long serverId) {
        ManagerProgressDialog.dismiss();
        Ad ad = Ad.findById(Ad.class, serverId);
        if (ad == null) {
            ad = Ad.find(Ad.class, serverId);
        }
        Intent intent = new Intent(this, ActivityNewAd.class);
        intent.putExtra(ActivityNewAd.KEY_AD_LOCAL_ID, ad.getId());
        startActivityForResult(intent, REQUEST_CODE_UPDATE);
    }

    /**
     * Opens the description screen for a server id with the open-from-list flag false; its result
     * comes back through onActivityResult with the same request code.
     */
    private void startActivityDescription(long serverId) {
        Intent intent = new Intent(this, ActivityDescriptionAd.class);
        intent.putExtra(ActivityDescriptionAd.TAG_AD_SERVER_ID, serverId);
        intent.putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_ACTIVITY_LIST_AD, false);
        startActivityForResult(intent, REQUEST_CODE_UPDATE);
    }

    @Override
    public void openActivityEdit(long localId) {
        // Same two-step lookup as startActivityEdit, so the ad can be found by either lookup.
        Ad ad = Ad.findById(Ad.class, localId);
        if (ad == null) {
            ad = Ad.find(Ad.class, localId);
        }
        // Editing an ad from the sales or drafts tab first asks the server to set its status to 0.
        // Success then continues in callbackCompleteGetChangeStatus.
        if (getContainerSelected().getCurrentTag() == 1 || getContainerSelected().getCurrentTag() == 2) {
            // Editing here needs the network; offline the user only gets an alert and no request
            // is sent.
            if (ManagerApplication.getInstance().isConnectToInternet(false)) {
                ManagerProgressDialog.showProgressBar(this, R.string.message_open_edit_ad, false);
                getManagerAd().responseChangeStatusAd(callbackCompleteGetChangeStatus, ad.getServerId(), 0);
            } else {
                ManagerAlertDialog.showDialog(this, R.string.message_not_connect_edit_ad);
            }
        } else if (getContainerSelected().getCurrentTag() == 0) {
            // Online, tag 0 refetches the ad so the editor opens with server data through
            // callbackCompleteGetAd; offline it edits the locally stored copy directly.
            if (ManagerApplication.getInstance().isConnectToInternet(false)) {
                ManagerNet.responseGetAd(callbackCompleteGetAd, ad.getServerId());
            } else {
                startActivityEdit(localId);
            }
        }
    }

    public void onClickAddNewAd(View view) {
        openActivityAddNewAd();
    }

    public void onClickShowSort(View view) {
        // The sort panel opens only when the visible list has at least one item.
        if (getContainerSelected().getAdapter().getItemCount() > 0) {
            containerSort.setVisibility(View.VISIBLE);
        }
    }

    public void onClickSelectedModeEdit(View view) {
        // Edit mode starts only when the manager reports that some ad exists.
        if (getManagerAd().isExsistAd()) {
            findViewById(R.id.action_bar_edit).setVisibility(View.VISIBLE);
            getManagerAd().setIsModeEdit(true);
            setModeEdit();
        }
    }

    public void onClickActionBarEditBtnCancel(View view) {
        findViewById(R.id.action_bar_edit).setVisibility(View.GONE);
        setModeNormal();
    }

    public void onClickSelectedAll(View view) {
        // The button's tag tells which action this click performs; afterwards the tag and text are
        // switched to the opposite action.
        if (view.getTag().toString().equals(TAG_SELECTED_ALL)) {
            setButtonActionBarSelectedAllReset(view);
            getContainerSelected().getAdapter().selectedAll();
            getContainerSelected().getAdapter().notifyDataSetChanged();
        } else {
            setButtonActionBarSelectedAllSelected(view);
            getContainerSelected().getAdapter().resetAll();
            getContainerSelected().getAdapter().notifyDataSetChanged();
        }
        // Lets the container re-check its buttons after the selection changed.
        getContainerSelected().checkButtons();
    }

    private void setButtonActionBarSelectedAllReset(View view) {
        view.setTag(TAG_UNSELECTED_ALL);
        ((TextView) view).setText(getString(R.string.title_reset_all));
    }

    private void setButtonActionBarSelectedAllSelected(View view) {
        view.setTag(TAG_SELECTED_ALL);
        ((TextView) view).setText(getString(R.string.title_selected_all));
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    /**
     * Handles the reply to a status change, where msg.what carries the ad's server id. On success
     * the local record for that id gets status 0 and is saved, then the ad is fetched again so
     * callbackCompleteGetAd opens the editor. On failure the progress bar closes and an error
     * toast is shown.
     */
    Handler callbackCompleteGetChangeStatus = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getManagerAd().checkStatusByByteArray(msg)) {
                Ad ad = Ad.findOrCreate(Ad.class, msg.what);
                if (ad != null) {
                    ad.setStatus(0);
                    ad.save();
                }
                // msg.what is an int, widened to long for the request.
                ManagerNet.responseGetAd(callbackCompleteGetAd, (long) msg.what);
            } else {
                ManagerProgressDialog.dismiss();
                ManagerApplication.getInstance().showToast(R.string.message_open_ad_error);
            }
        }
    };

    public void onClickHideContainerSort(View view) {
        containerSort.setVisibility(View.GONE);
    }

    /**
     * Handles the reply to an ad fetch. With a body it parses the ad, resets list tags 1 and 0,
     * notifies all observers, then opens the description for status 1, 2 or 101 and the editor for
     * status 0. Without a body, a stored ad with status 1 or 2 shows an error toast and any other
     * stored ad opens for editing offline. A JSONException only prints a stack trace.
     */
    Handler callbackCompleteGetAd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                try {
                    Ad ad = ManagerJSONParsing.parseAd((byte[]) msg.obj);
                    if (ad != null) {
                        getManagerAd().resetListByTag(1);
                        getManagerAd().resetListByTag(0);
                        getManagerAd().callingNotifyObservers();
                        if (ad.getStatus() == 1 || ad.getStatus() == 2 || ad.getStatus() == 101) {
                            startActivityDescription(ad.getServerId());
                        } else if (ad.getStatus() == 0) {
                            startActivityEdit(ad.getId());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ManagerProgressDialog.dismiss();
                // The lookup uses msg.what, the server id that went with the request.
                Ad ad = Ad.find(Ad.class, msg.what);
                if (ad != null) {
                    if (ad.getStatus() == 1 || ad.getStatus() == 2) {
                        ManagerApplication.getInstance().showToast(R.string.message_open_ad_error);
                    } else {
                        startActivityEdit(ad.getId());
                    }
                }
            }
        }
    };

    /**
     * Each sort row carries its numeric type as a tag string. Tapping the row already selected
     * flips the direction, and tapping another row marks it and starts at vector 1. Example:
     * tapping type 2 once gives vector 1 and the bottom arrow; tapping it again makes reverseSort
     * turn 1 into 0 and show the top arrow.
     */
    public void onClickRowSort(View v) {
        if (lastViewSort == null) {
            // Before any tap the first row in the layout counts as the selected one, so its type
            // is the baseline for comparison.
            lastViewSort = findViewById(R.id.selected_view_first);
        }
        int typeSort = Integer.parseInt(v.getTag().toString());
        int lastTypeSort = Integer.parseInt(lastViewSort.getTag().toString());
        int vectorSort;
        if (typeSort == lastTypeSort) {
            vectorSort = reverseSort(v);
        } else {
            vectorSort = 1;
            selectedRow(v);
        }

        getManagerAd().setCurrentSortType(typeSort);
        getManagerAd().setCurrentSortVector(vectorSort);
        updateButtonShowSortDialog(((TextView) v.findViewById(R.id.title)).getText().toString(), vectorSort);
        // Notifies observers so the containers re-sort; this row then becomes the reference for
        // the next tap and the panel closes.
        getManagerAd().callingNotifyObserversSorting();
        lastViewSort = v;
        containerSort.setVisibility(View.GONE);
    }

    /**
     * Flips the manager's vector between 1 and 0 and shows the matching arrow on the row: 0 gives
     * the top arrow, 1 the bottom one. Any other stored value is returned unchanged.
     */
    private int reverseSort(View v) {
        int resImage = 0;
        int vectorSort = getManagerAd().getCurrentSortVector();
        if (vectorSort == 1) {
            vectorSort = 0;
            resImage = R.drawable.ic_arrow_black_top;
        } else if (vectorSort == 0) {
            vectorSort = 1;
            resImage = R.drawable.ic_arrow_black_bottom;
        }
        ImageView imgArrowToRow = v.findViewById(R.id.img_type_sort);
        imgArrowToRow.setTag(vectorSort);
        imgArrowToRow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resImage, null));
        return vectorSort;
    }

    private void selectedRow(View v) {
        if (lastViewSort != null) {
            resetLastRow();
        }
        v.findViewById(R.id.img_type_sort).setAlpha(1);
        v.findViewById(R.id.ic_check).setVisibility(View.VISIBLE);
    }

    /**
     * Restores the previous row to its unselected look: check hidden, arrow transparent, arrow
     * reset to bottom with tag 1, the vector a newly selected row starts with.
     */
    private void resetLastRow() {
        ImageView imgArrow = lastViewSort.findViewById(R.id.img_type_sort);
        lastViewSort.findViewById(R.id.ic_check).setVisibility(View.GONE);
        lastViewSort.findViewById(R.id.img_type_sort).setAlpha(0);
        imgArrow.setTag(1);
        imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
    }

    /**
     * Null or empty text keeps the current title, so checkInterface can refresh only the arrow.
     * Vectors other than 0 and 1 leave the image as it is but are still stored as the tag.
     */
    private void updateButtonShowSortDialog(String text, int vector) {
        if (!TextUtils.isEmpty(text)) {
            titleSort.setText(text);
        }
        if (vector == 1) {
            imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
        } else if (vector == 0) {
            imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_top, null));
        }
        imgArrowSort.setTag(vector);
    }

    private View lastViewSort = null;

    /**
     * The manager singleton is fetched lazily and then cached. After onDestroy calls
     * removeInstance, this field still holds the old instance.
     */
    public ManagerAd getManagerAd() {
        if (managerAd == null) {
            setManagerAd(ManagerAd.getInstance());
        }
        return managerAd;
    }

    public void setManagerAd(ManagerAd managerAd) {
        this.managerAd = managerAd;
    }

    /**
     * With no ads at all it shows the placeholder and hides the add button; when ads exist,
     * showing the button again is left to setModeNormal.
     */
    private void updateDataLists() {
        if (getManagerAd().isExsistAd()) {
            containerNotads.setVisibility(View.GONE);
        } else {
            containerNotads.setVisibility(View.VISIBLE);
            hideBtnAddNew();
        }
    }

    /**
     * The edit flag is cleared before checkInterface so that the edit bar gets hidden; the add
     * button comes back only when ads exist.
     */
    private void setModeNormal() {
        getManagerAd().setIsModeEdit(false);
        getContainerSelected().setModeNormal();
        getContainerSelected().getAdapter().notifyDataSetChanged();
        checkInterface();
        if (getManagerAd().isExsistAd()) {
            showBtnAddNew();
        }
    }

    private void setModeEdit() {
        // Entering edit mode always puts the select-all button into its select state, since
        // nothing is checked yet.
        setButtonActionBarSelectedAllSelected(findViewById(R.id.btn_selected_all));
        getContainerSelected().setModeEdit();
        getContainerSelected().getAdapter().notifyDataSetChanged();
        hideBtnAddNew();
    }

    /**
     * Runs after tab switches, resume, mode changes and every manager notification. For an empty
     * or adapter-less list it hides and disables the selection button, hides the edit panel, greys
     * the sort title and shows a gray top arrow. Otherwise it enables the controls and matches the
     * arrow to the current sort vector.
     */
    @Override
    public void checkInterface() {
        ContainerListAd container = getContainerSelected();
        if (container.getAdapter() == null || container.getAdapter().getItemCount() == 0) {
            Log.i("TAG", "Check interface activity my ad NOT ADS");
            btnActionBarSelected.setAlpha(0);
            btnActionBarSelected.setEnabled(false);
            container.getContainerEdit().setVisibility(View.GONE);
            titleSort.setTextColor(ContextCompat.getColor(this, R.color.gray_chat_date_text));
            // Null keeps the title; the arrow tag becomes 0 before the gray arrow replaces the
            // image.
            updateButtonShowSortDialog(null, 0);
            imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_gray_top, null));
            // In edit mode an empty list also hides the edit bar.
            if (getManagerAd().isModeEdit()) {
                actionBarEdit.setVisibility(View.GONE);
            }
            container.checkTitleNotAd();
        } else {
            btnActionBarSelected.setAlpha(1);
            btnActionBarSelected.setEnabled(true);
            container.checkTitleNotAd();
            titleSort.setTextColor(ContextCompat.getColor(this, R.color.black));
            updateButtonShowSortDialog(null, getManagerAd().getCurrentSortVector());
            if (getManagerAd().isModeEdit()) {
                container.getContainerEdit().setVisibility(View.VISIBLE);
                container.checkButtons();
                actionBarEdit.setVisibility(View.VISIBLE);
            } else {
                actionBarEdit.setVisibility(View.GONE);
            }
            // A vector of -200 shows the same bottom arrow as 1.
            if (getManagerAd().getCurrentSortVector() == 1 || getManagerAd().getCurrentSortVector() == -200) {
                imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
            } else if (getManagerAd().getCurrentSortVector() == 0) {
                imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_top, null));
            }
        }
        // Also re-evaluates the empty placeholder for the whole manager, not just the visible
        // list.
        updateDataLists();
    }

    private void hideBtnAddNew() {
        btnAddNewAd.setVisibility(View.GONE);
        btnAddNewAd.setEnabled(false);
        btnAddNewAd.setClickable(false);
    }

    private void showBtnAddNew() {
        btnAddNewAd.setVisibility(View.VISIBLE);
        btnAddNewAd.setEnabled(true);
        btnAddNewAd.setClickable(true);
    }

    @Override
    public void update(Observable observable, Object data) {
        updateDataLists();
        checkInterface();
    }

    /**
     * Maps the selected tab position to its container and returns null when no tab is selected or
     * the position is outside 0 to 2.
     */
    private ContainerListAd getContainerSelected() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return containerActive;
            case 1:
                return containerSales;
            case 2:
                return containerDrafts;
            default:
                return null;
        }
    }
}
