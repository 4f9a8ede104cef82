/*
 * Shows the user's orders in two swipeable tabs, each backed by a ContainerListMyOrders view, with
 * an edit mode (select all or reset all) and a sort popup. The activity observes the shared
 * ManagerOrders singleton only between onStart and onStop. Sort choices and the edit flag are
 * written into that manager, which then notifies its observers. Opening an order takes two steps:
 * openActivityDescription starts a request behind a progress dialog, and update() opens
 * ActivityOrder when the manager reports back. The manager is reset on creation and again on back,
 * so each visit starts from its default state.
 */
package activity;

import adapter.AdapterWizardPager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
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

import managers.ManagerOrders;
import managers.ManagerProgressDialog;

import ui.ContainerListMyOrders;

import utils.ObserverObjectCalling;

public class ActivityMyOrders extends Activity implements InterfaceActivityListAd, Observer {
    public static final int RESULT_CODE_UPDATE_ORDER = 501;
    /**
     * Tag values stored on the select-all button; they record which action the button's next tap
     * will perform.
     */
    private final String TAG_SELECTED_ALL = "selected_all";
    private final String TAG_UNSELECTED_ALL = "unselected_all";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ContainerListMyOrders containerPurchases, containerSales;
    /**
     * Action bar
     */
    private View actionBarEdit, containerSort;
    private TextView btnSelectedAll;
    private TextView titleSort;
    private ImageView imgArrowSort;
    /**
     * The sort row currently marked as chosen. It is null until the first sort tap, which sets it
     * to the row R.id.selected_view_first so there is always a tag to compare the tapped row
     * against.
     */
    private View lastViewSelectedSort = null;
    /**
     * Объект для работы с данными
     */
    private ManagerOrders managerOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        // Analytics setup sits in a try block, so a failure only prints a stack trace and never
        // stops the screen from opening; Fabric.with runs only if Fabric has not yet been
        // initialized.
        try {
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Answers.getInstance().logCustom(new CustomEvent("ActivityMyOrders"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        initInterface();
        // Called after the views exist, so the singleton's state left over from earlier use is
        // cleared before any list is shown.
        getManagerOrders().reset();
    }

    private void initInterface() {
        viewPager = (ViewPager) findViewById(R.id.pager);
        btnSelectedAll = (TextView) findViewById(R.id.btn_selected_all);
        actionBarEdit = findViewById(R.id.action_bar_edit);
        containerSort = findViewById(R.id.container_dialog_sort);
        titleSort = (TextView) findViewById(R.id.title_sort);
        imgArrowSort = (ImageView) findViewById(R.id.img_arrow_sort);
        containerPurchases = (ContainerListMyOrders) findViewById(R.id.container_buy);
        containerSales = (ContainerListMyOrders) findViewById(R.id.container_sales);
        findViewById(R.id.btn_selected).setVisibility(View.GONE);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tab tags 0 and 1 follow the positions that getContainerSelected switches on.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_purchaches).setTag(0));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_sale).setTag(1));
        // Titles and container ids are passed in the same order as the tabs, and
        // setupWithViewPager then links tab selection to pager pages.
        viewPager.setAdapter(new AdapterWizardPager(this, new Integer[]{R.string.title_purchaches, R.string.title_sale}, new Integer[]{R.id.container_buy, R.id.container_sales}));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with deleteObserver in onStop, so the singleton stops referencing
        // this activity and no callbacks arrive while it is hidden.
        getManagerOrders().addObserver(this);
    }

    @Override
    protected void onStop() {
        getManagerOrders().deleteObserver(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog left by openActivityDescription, so it never outlives the
        // screen if the activity pauses mid-request.
        ManagerProgressDialog.dismiss();
    }

    @Override
    public void openActivityEdit(long adServerId) {
    }

    @Override
    public void openActivityDescription(long id) {
        // While a request is already running, taps are ignored so no duplicate request is sent;
        // the loaded order comes back through update(), not here.
        if (!getManagerOrders().isRunNetwork()) {
            ManagerProgressDialog.showProgressBar(this, R.string.title_open, false);
            getManagerOrders().responseGetOrder(id, null);
        }
    }

    /**
     * Called from update() once the order has loaded; the id travels under the extra key
     * "orderId".
     */
    public void startActivityDescription(final long id) {
        Intent intent = new Intent(this, ActivityOrder.class);
        intent.putExtra(ActivityOrder.KEY_ORDER_ID, id);
        startActivity(intent);
    }

    @Override
    public void checkInterface() {
    }

    @Override
    public void setSalesSelectedAds() {//do nothing
    }

    @Override
    public void removeSelectedItems() {
    }

    /**
     * Matches the button label to the adapter: when every item is checked the button offers reset,
     * otherwise it offers select all.
     */
    @Override
    public void checkTextButtonActionBarSelectedAll() {
        Log.i("TAG", "Чекание кнопки выбрать все");
        if (getContainerSelected().getAdapter().isCheckAll()) {
            setButtonActionBarSelectedAllReset(btnSelectedAll);
        } else {
            setButtonActionBarSelectedAllSelected(btnSelectedAll);
        }
    }

    public void onClickBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The reset runs after the activity has begun finishing, so the next screen that uses the
        // singleton starts clean.
        getManagerOrders().reset();
    }

    public void onClickSelected(View v) {
        // Edit mode starts only when the visible list has an adapter holding at least one item; a
        // null adapter or an empty list leaves the screen unchanged.
        if (!(getContainerSelected().getAdapter() == null || getContainerSelected().getAdapter().getItemCount() <= 0)) {
            getManagerOrders().setIsModeEdit(true);
            setModeEdit();
        }
    }

    public void onClickActionBarEditBtnCancel(View v) {
        setModeNormal();
    }

    /**
     * Выбор всех или сброс всех активных элементов
     */
    public void onClickSelectedAll(View view) {
        // The tag decides the action, and the button is flipped to the opposite label at the same
        // time, so two taps go select, then reset. checkButtons runs last so the container reacts
        // to the new selection.
        if (view.getTag().toString().equals(TAG_SELECTED_ALL)) {
            setButtonActionBarSelectedAllReset(view);
            getContainerSelected().getAdapter().selectedAll();
            getContainerSelected().getAdapter().notifyDataSetChanged();
        } else {
            setButtonActionBarSelectedAllSelected(view);
            getContainerSelected().getAdapter().resetAll();
            getContainerSelected().getAdapter().notifyDataSetChanged();
        }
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

    private void setModeNormal() {
        // The edit flag is cleared in the manager before the views are redrawn, so the adapter
        // renders normal rows.
        getManagerOrders().setIsModeEdit(false);
        actionBarEdit.setVisibility(View.GONE);
        getContainerSelected().setModeNormal();
        getContainerSelected().getAdapter().notifyDataSetChanged();
    }

    private void setModeEdit() {
        getManagerOrders().setIsModeEdit(true);
        actionBarEdit.setVisibility(View.VISIBLE);
        // Each time edit mode starts, the button first offers select all.
        setButtonActionBarSelectedAllSelected(btnSelectedAll);
        getContainerSelected().setModeEdit();
        getContainerSelected().getAdapter().notifyDataSetChanged();
    }

    /**
     * Получение текущего контейнера
     */
    private ContainerListMyOrders getContainerSelected() {
        // The container is picked by the selected tab position. Any position other than 0 or 1,
        // such as -1 when no tab is selected, returns null.
        ContainerListMyOrders container = null;
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                container = containerPurchases;
                break;
            case 1:
                container = containerSales;
                break;
        }
        return container;
    }

    /**
     * Action bar sorted
     */
    public void onClickShowSort(View view) {
        // The sort popup cannot open while edit mode is on.
        if (!getManagerOrders().isModeEdit()) {
            containerSort.setVisibility(View.VISIBLE);
        }
    }

    public void onClickHideContainerSort(View view) {
        containerSort.setVisibility(View.GONE);
    }

    public void onClickRowSort(View v) {
        if (lastViewSelectedSort == null) lastViewSelectedSort = findViewById(R.id.selected_view_first);
        // Each row's tag holds its sort type as an integer string. Its arrow image's tag holds the
        // direction: 1 for the up arrow, 0 for the down arrow.
        int typeSort = Integer.parseInt(v.getTag().toString());
        int lastTypeSort = Integer.parseInt(lastViewSelectedSort.getTag().toString());
        // Tapping the row that is already chosen flips its direction. Tapping another row resets
        // the previous one and selects the new one. Example: the chosen row has tag "2" and arrow
        // tag 0; tapping it again makes the arrow tag 1, so the manager receives type 2 and vector
        // 1.
        if (typeSort == lastTypeSort) {
            reverseSort(v);
        } else {
            selectedRow(v, 1.0f);
        }
        lastViewSelectedSort = v;
        containerSort.setVisibility(View.GONE);
        // The direction is read only after reverseSort or selectedRow, so the manager always
        // receives the updated value.
        int vectorSort = Integer.parseInt(lastViewSelectedSort.findViewById(R.id.img_type_sort).getTag().toString());
        String text = ((TextView) v.findViewById(R.id.title)).getText().toString();
        // This call also overrides the down arrow that selectedRow set on the header button, using
        // the row's real direction.
        updateButtonShowSortDialog(text, vectorSort);
        getManagerOrders().setCurrentSortType(typeSort);
        getManagerOrders().setCurrentSortVector(vectorSort);
        // The sort type and vector must be stored before observers are notified, so that they read
        // the new values.
        getManagerOrders().callingNotifyObserversSorting();
    }

    /**
     * Смена направления сортировки у выбранной строки
     */
    private void reverseSort(View v) {
        ImageView imgArrow = (ImageView) v.findViewById(R.id.img_type_sort);
        int vectorSort = Integer.parseInt(imgArrow.getTag().toString());
        int resImage = 0;
        // The tag toggles 1 to 0 (down arrow) and 0 to 1 (up arrow); the drawable and the tag are
        // updated together so they stay consistent.
        if (vectorSort == 1) {//top
            vectorSort = 0;
            resImage = R.drawable.ic_arrow_black_bottom;
        } else if (vectorSort == 0) {//bottom
            vectorSort = 1;
            imgArrow.setTag(vectorSort);
            resImage = R.drawable.ic_arrow_black_top;
        }
        imgArrow.setTag(vectorSort);
        imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resImage, null));
    }

    private void selectedRow(View v, float alphaImg) {
        // The previous row is cleared before the new one is marked, so only one row ever shows a
        // check mark.
        if (lastViewSelectedSort != null) {
            resetLastRow();
        }
        v.findViewById(R.id.img_type_sort).setAlpha(alphaImg);
        v.findViewById(R.id.ic_check).setVisibility(View.VISIBLE);
        updateButtonShowSortDialog(((TextView) v.findViewById(R.id.title)).getText().toString(),0);
    }

    /**
     * Сброс ранее выбранной строки сортировки
     */
    private void resetLastRow() {
        // The deselected row's arrow becomes invisible through alpha 0, and its direction goes
        // back to 0 with the down arrow, so choosing the row again starts from 0.
        ImageView imgArrow = (ImageView) lastViewSelectedSort.findViewById(R.id.img_type_sort);
        lastViewSelectedSort.findViewById(R.id.ic_check).setVisibility(View.GONE);
        lastViewSelectedSort.findViewById(R.id.img_type_sort).setAlpha(0.0f);
        imgArrow.setTag(0);
        imgArrow.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
    }

    private void updateButtonShowSortDialog(String text, int vector) {
        // Empty text keeps the previous title. A vector other than 0 or 1 leaves the arrow
        // unchanged.
        if (!TextUtils.isEmpty(text)) {
            titleSort.setText(text);
        }
        if (vector == 1) {//top
            imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_top, null));
        } else if (vector == 0) {//bottom
            imgArrowSort.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_black_bottom, null));
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // The progress dialog is dismissed on every notification. Only a non-null argument whose
        // tag equals 140 opens the order screen with the id it carries; any other notification
        // does nothing more.
        ManagerProgressDialog.dismiss();
        if (o != null) {
            ObserverObjectCalling obj = ((ObserverObjectCalling) o);
            if (obj.getTag() == ObserverObjectCalling.TAG_OPEN_ACTIVITY) {
                startActivityDescription(obj.getId());
            }
        }
    }

    public ManagerOrders getManagerOrders() {
        // Fetches the singleton on first use; setManagerOrders lets another instance be supplied
        // before that.
        if (managerOrders == null) {
            setManagerOrders(ManagerOrders.getInstance());
        }
        return managerOrders;
    }

    public void setManagerOrders(ManagerOrders managerOrders) {
        this.managerOrders = managerOrders;
    }
}
