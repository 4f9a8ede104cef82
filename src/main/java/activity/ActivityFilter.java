/*
 * Runs the filter screen for the category whose id is saved in shared preferences. onCreate builds
 * two kinds of controls: fixed ones (owner-type tabs, sort and item-type spinners, price fields,
 * photo, video and 3D switches, location list) and one view per attribute of the category's ad
 * class. It then restores earlier choices from shared preferences. Apply checks the prices, fills
 * a new RequestParams and saves each value back to preferences. It then chains a server reset and
 * the filter request through two Handlers, and a good response is handed back to the caller with
 * the raw bytes.
 */
package activity;

import adapter.AdapterSpinnerFilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;
import interfaces.InterfaceItemFilterSubSelect;
import interfaces.InterfaceUpdateItemFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerLocalData;
import managers.ManagerNet;
import managers.ManagerProgressDialog;
import managers.ManagerXmlParser;

import model.AdValue;
import model.Adatr;
import model.AdatrGroup;
import model.Adclass;
import model.Category;
import model.Contur;
import model.Option;
import model.TypeAdValue;

import org.json.JSONException;
import org.json.JSONObject;

import ui.ContainerLocations;
import ui.ItemFilterAdatrGroup;
import ui.ItemFilterMultiselect;
import ui.ItemFilterRange;
import ui.ItemFilterSingleSelect;
import ui.SwitchCompatFilterIsEdit;

import utils.SharedKeys;

/**
 * Окно редактирования фильтра для категории
 */

public class ActivityFilter extends Activity implements InterfaceUpdateItemFilter {


    /**
     * Request code that openActivityLocation starts ActivityLocationSuggestion with;
     * onActivityResult only handles results that carry this code.
     */
    private static final int REQUEST_CODE_LOCATION = 410;
    private TabLayout tabLayout;
    private LinearLayout containerAdtrs;
    private Spinner spinnerSort;
    private Spinner spinnerTypeTovar;
    private SwitchCompatFilterIsEdit checkBox3D;
    private SwitchCompatFilterIsEdit checkBoxFoto;
    private SwitchCompatFilterIsEdit checkBoxVideo;
    /**
     * Loaded in onCreate and may be null; when null the per-category controls are hidden, no
     * custom filters are built and no "obj" parameter is sent.
     */
    private Category category = null;
    /**
     * params is a single field that every "Apply" click starts afresh, so no key of an earlier
     * attempt stays in it.
     */
    private RequestParams params = new RequestParams();
    /**
     * Price bounds are read as text; an empty field means no bound, and checkData parses both as
     * long only when both are filled.
     */
    private EditText editPriceFrom;
    private EditText editPriceTo;

    /**
     * Replaced with a new instance every time setupFilterStatic runs, so code must read this field
     * rather than keep an older reference.
     */
    private ContainerLocations containerLocations;

    /**
     * Receives the raw filter response bytes in msg.obj. The progress dialog is dismissed first so
     * it closes on every outcome, including a null body or a JSON error.
     */
    private Handler callbackResponseFilter = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ManagerProgressDialog.dismiss();
            if (msg.obj != null) {
                try {
                    byte[] arr = (byte[]) msg.obj;
                    JSONObject jsonObject = new JSONObject(new String(arr));
                    // A body with no "status" key makes getString throw JSONException, which is
                    // printed, and the screen stays open.
                    if (jsonObject.getString("status").equals("error")) {
                        ManagerApplication.getInstance().showToast("Ошибка");
                    } else {
                        Intent intent = new Intent();
                        // The same bytes that were parsed are handed back unchanged, along with
                        // the category server id when there is one.
                        intent.putExtra(ActivityMain.KEY_BYTE_ARRAY, arr);
                        if (category != null)
                            intent.putExtra(ActivityMain.KEY_CATEGORY, category.getServerId());
                        // The result code is the literal 200, so the caller must check for 200
                        // rather than RESULT_OK.
                        setResult(200, intent);
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Second step of Apply: it handles the server's answer to the reset call that onClickCheck
     * sends when a category is set.
     */
    private Handler callbackResetFilter = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
                try {
                    JSONObject jsonObject = new JSONObject(new String((byte[]) msg.obj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The filter request is only sent after the reset call reports a good status. If the
            // reset fails, the progress dialog is dismissed, an error is shown and the screen
            // stays open.
            if (ManagerJSONParsing.checkStatus(msg))
                ManagerNet.responseFilter(callbackResponseFilter, params);
            else {
                ManagerProgressDialog.dismiss();
                ManagerApplication.getInstance().showToast("Ошибка");
            }
        }
    };

    private View.OnClickListener onClickBack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    /**
     * Reset clears local state and shared preferences, then sends a reset to the server with no
     * callback. No result is reported to the caller. With no category nothing is sent.
     */
    private View.OnClickListener onClickReset = new View.OnClickListener() {
        // Runs in this order: the location list is restarted, preferences are cleared, then the
        // fixed controls are rebuilt and every attribute view is restarted.
        @Override
        public void onClick(View view) {
            containerLocations.restart();
            ManagerLocalData.resetFilterShared();
            // resetStaticFilters calls setupFilterStatic, which reloads the saved "contur" ids
            // into a new location container. Whatever that preference holds after
            // resetFilterShared is what the new container shows.
            resetStaticFilters();
            resetCustomFilters();
            // Server id 0 is sent when there is no category.
            ManagerLocalData.responseResetFilterToServer(null, category != null ? category.getServerId() : 0);
        }
    };

    private View.OnClickListener onClickCheck = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Apply does nothing when isConnectToInternet(true) is false or when
            // prepareResponseParams rejects the input; no progress dialog is shown in either case.
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                if (prepareResponseParams()) {
                    // The dialog opened here is dismissed by callbackResponseFilter, or by
                    // callbackResetFilter when the reset fails.
                    ManagerProgressDialog.showProgressBar(ActivityFilter.this, R.string.title_load, true);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.VALUE, "Using filters");
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(v.getContext());
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                    // Applying a filter first asks the server to reset it for this category.
                    // callbackResetFilter then sends the real filter request with the collected
                    // params, so the order is reset, then apply. With no category there is no
                    // filter to reset, and the filter request is sent at once.
                    if (category != null)
                        ManagerLocalData.responseResetFilterToServer(callbackResetFilter, category.getServerId());
                    else
                        ManagerNet.responseFilter(callbackResponseFilter, params);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters. setupFilterStatic creates spinnerTypeTovar and the location
        // container, and the attribute views are added next. resetFieldsFromShared runs last
        // because it writes saved values into all of them.
        setContentView(R.layout.activity_filter);
        // The selected category id comes from shared preferences; a missing category leaves this
        // field null and the screen shows only the general filters.
        category = Category.find(Category.class, ManagerApplication.getInstance().getSharedManager().getValueLong(SharedKeys.SELECTED_CATEGORY_ID));
        containerAdtrs = (LinearLayout) findViewById(R.id.container_appeand_adatr);
        checkBox3D = (SwitchCompatFilterIsEdit) findViewById(R.id.check_box_3d_photo);
        checkBoxFoto = (SwitchCompatFilterIsEdit) findViewById(R.id.check_box_photo);
        checkBoxVideo = (SwitchCompatFilterIsEdit) findViewById(R.id.check_box_video);

        editPriceFrom = (EditText) findViewById(R.id.edit_price_from);
        editPriceTo = (EditText) findViewById(R.id.edit_price_to);

        findViewById(R.id.btn_back).setOnClickListener(onClickBack);
        findViewById(R.id.btn_reset).setOnClickListener(onClickReset);
        findViewById(R.id.btn_check).setOnClickListener(onClickCheck);


        // Tab positions map to owner types: 0 is all, 1 is private and 2 is company; saved and
        // sent values are the position minus one.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_all));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_private));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_company));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        spinnerSort = (Spinner) findViewById(R.id.spinner_sort);

        setupFilterStatic();
        if (category != null) {
            addCustomFilters();
        }
        resetFieldsFromShared();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful location result with data is used; the returned ids replace what the
        // location container shows.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_LOCATION && data != null) {
            long[] ids = data.getLongArrayExtra(ActivityLocationSuggestion.KEY_IDS);
            List<Contur> conturs = new ArrayList<>();
            // Each returned id is looked up on its own, so the list keeps the order of the ids in
            // the result.
            for (int i = 0; i < ids.length; i++) {
                conturs.add(Contur.find(Contur.class, ids[i]));
            }
            if (containerLocations instanceof InterfaceItemFilter)
                containerLocations.update(conturs);
        }
    }

    /**
     * Builds the attribute filters in ascending getSort order. An attribute with empty atts
     * borrows its parent's parsed atts but keeps its own title, and one without a parent is only
     * logged. The filter type picks the view: MULTISELECT gives a multiselect, SELECT or SUBSELECT
     * a single select that reports back through updateSingle, RANGE a range with the filter's min
     * and max. Any other type, or no filter, adds nothing.
     */
    private void addCustomFilters() {

        Adclass adclass = Adclass.find(Adclass.class, category.getAdClassId());
        if (adclass != null) {
            List<Adatr> listAdatr = Adatr.getAllByAdClass(adclass);
            Collections.sort(listAdatr, new CustomComparatorAdatrSort());
            for (Adatr adatr : listAdatr) {
                AdValue adValue = null;
                if (TextUtils.isEmpty(adatr.getAtts())) {
                    Adatr parent = Adatr.find(Adatr.class, adatr.getParentId());
                    if (parent != null) {
                        adValue = ManagerXmlParser.parseAtts(parent.getAtts(), parent);
                        adValue.setTitle(adatr.getTitle());
                    } else {
                        Log.i("ActivityNewAd", "No parent " + adatr.getParentId() + "object for " + adatr.getTitle());
                    }
                } else {
                    adValue = ManagerXmlParser.parseAtts(adatr.getAtts(), adatr);
                }
                // An exception while building a view shows an error toast and asks to close the
                // screen.
                try {

                    if (adValue != null && adValue.getFilter() != null) {
                        if (adValue.getFilter().getTypeEdit() == TypeAdValue.TypeEdit.MULTISELECT) {
                            containerAdtrs.addView(new ItemFilterMultiselect(this, adValue));
                        } else if ((adValue.getFilter().getTypeEdit() == TypeAdValue.TypeEdit.SELECT) || (adValue.getFilter().getTypeEdit() == TypeAdValue.TypeEdit.SUBSELECT)) {
                            containerAdtrs.addView(new ItemFilterSingleSelect(this, adValue, adatr, this));
                        } else if (adValue.getFilter().getTypeEdit() == TypeAdValue.TypeEdit.RANGE) {
                            containerAdtrs.addView(new ItemFilterRange(this, adValue.getFilter().getMin(), adValue.getFilter().getMax(), adValue));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ManagerApplication.getInstance().showToast("Ошибка");
                    onBackPressed();
                }

            }
            // Attribute groups are added after all single attributes, so they always appear below
            // them in the container.
            List<AdatrGroup> listAdatrGroup = AdatrGroup.findByAdClass(adclass);
            //Ставим фильтры в гуппе
            for (AdatrGroup adatrGroup : listAdatrGroup) {
                List<Adatr> adatrs = Adatr.getAllByAdGroupAndAdClass(adclass, adatrGroup);
                containerAdtrs.addView(new ItemFilterAdatrGroup(this, adatrs, adatrGroup, "filtergroup"));
            }

        }
    }

    /**
     * Runs from onCreate and again from resetStaticFilters, so it must be repeatable: it removes
     * the previous location container before adding a new one and rebinds the sort adapter.
     */
    private void setupFilterStatic() {
        ArrayList<Option> listOption = (ArrayList<Option>) ManagerLocalData.getListOptionSort(this);
        spinnerSort.setAdapter(new AdapterSpinnerFilter(this, R.layout.item_spinner_sort, listOption, new String[listOption.size()]));

        View containerLocation = findViewById(R.id.container_location);
        if (containerLocation != null) {
            ((LinearLayout) containerLocation).removeView(containerLocations);
            // onClickTown makes a tap on the location container open the location picker.
            containerLocations = new ContainerLocations(ActivityFilter.this, onClickTown);
            ((LinearLayout) containerLocation).addView(containerLocations);
            setupContainerLocations();
        }

        if (category != null) {
            // The item-type spinner is shown and bound only when a category allows both new and
            // used goods. In every other case spinnerTypeTovar is not assigned here.
            if (category.isShowTypeNew() && category.isShowTypeEbu()) {
                findViewById(R.id.container_type_tovar).setVisibility(View.VISIBLE);
                spinnerTypeTovar = (Spinner) findViewById(R.id.spinner_tovar);
                ArrayList<Option> type = (ArrayList<Option>) ManagerLocalData.getListOptionTypeTovar(this);
                spinnerTypeTovar.setAdapter(new AdapterSpinnerFilter(this, R.layout.item_spinner_sort, type, new String[type.size()]));
            } else {
                findViewById(R.id.container_type_tovar).setVisibility(View.GONE);
            }
            if (!category.isShowSort()) {
                findViewById(R.id.container_show_sort).setVisibility(View.GONE);
            }
            if (!category.isShow3d()) {
                findViewById(R.id.container_3d_photo).setVisibility(View.GONE);
            } else
                ((SwitchCompatFilterIsEdit) findViewById(R.id.check_box_3d_photo)).setChecked(false);

            if (!category.isShowFoto())
                findViewById(R.id.container_photo).setVisibility(View.GONE);
            else
                ((SwitchCompatFilterIsEdit) findViewById(R.id.check_box_photo)).setChecked(false);

            if (!category.isShowVideo())
                findViewById(R.id.container_video).setVisibility(View.GONE);
            else
                ((SwitchCompatFilterIsEdit) findViewById(R.id.check_box_video)).setChecked(false);

        } else {
            // Without a category the sort, item-type and 3D rows are hidden, while the photo and
            // video rows keep their layout visibility.
            findViewById(R.id.container_show_sort).setVisibility(View.GONE);
            findViewById(R.id.container_type_tovar).setVisibility(View.GONE);
            findViewById(R.id.container_3d_photo).setVisibility(View.GONE);
        }
    }

    private void setupContainerLocations() {
        if (containerLocations != null) {
            // The saved "contur" value is a list of Contur ids joined by ";", for example "12;40"
            // gives two lookups in that order.
            String conturs = ManagerApplication.getInstance().getSharedManager().getValueString("contur");
            if (!TextUtils.isEmpty(conturs)) {
                String[] conturIds = conturs.split(";");
                List<Contur> list = new ArrayList<>();
                for (int i = 0; i < conturIds.length; i++) {
                    Contur contur = Contur.find(Contur.class, Long.parseLong(conturIds[i]));
                    list.add(contur);
                }
                containerLocations.update(list);
            }
        }
    }

    private void resetStaticFilters() {
        ((TextView) findViewById(R.id.edit_price_from)).setText("");
        ((TextView) findViewById(R.id.edit_price_to)).setText("");
        // Tab 0 is the "all owners" tab, so selecting it removes any owner-type choice.
        tabLayout.getTabAt(0).select();
        // Rebuilding the static section replaces the ContainerLocations and resets the switches
        // to unchecked.
        setupFilterStatic();
    }

    /**
     * Only children that implement InterfaceItemFilter are restarted; any other view in the
     * container is left as it is.
     */
    private void resetCustomFilters() {
        LinearLayout containerAdtr = (LinearLayout) findViewById(R.id.container_appeand_adatr);
        for (int i = 0; i < containerAdtr.getChildCount(); i++) {
            View v = containerAdtr.getChildAt(i);
            if (v instanceof InterfaceItemFilter) {
                ((InterfaceItemFilter) v).restart();
            }
        }
    }

    /**
     * Called back by single-select views, which get this activity as their listener. A non-null
     * list gets a "not selected" option with key "key_empty_select_none" put in front, so three
     * options become four and index 0 means no choice. A null list is passed on unchanged.
     */
    @Override
    public void updateSingle(ArrayList<Option> listOptions, String nameUpdateItem, boolean isDeleteFromShared) {
        if (listOptions == null) {
            Log.d("TAG", "Update single: name=" + nameUpdateItem + "   listOptions=" + listOptions + "  isDeleteFromShared=" + isDeleteFromShared);
            updateDataSingleSelectedByName(listOptions, nameUpdateItem, isDeleteFromShared);
        } else {
            Log.d("TAG", "Update single: name=" + nameUpdateItem + "   listOptionsCount=" + listOptions.size() + "   isDeleteFromShared=" + isDeleteFromShared);
            ArrayList<Option> items = new ArrayList<>();
            items.add(new Option("key_empty_select_none", getString(R.string.title_not_selected)));
            items.addAll(listOptions);
            updateDataSingleSelectedByName(items, nameUpdateItem, isDeleteFromShared);
        }
    }

    /**
     * Every single-select child whose getName equals the given name is updated, not only the
     * first. The flag first clears that item's saved sub-selection. The saved choice is restored
     * only in views that also implement InterfaceItemFilterSubSelect.
     */
    private void updateDataSingleSelectedByName(ArrayList<Option> items, String nameUpdateItem, boolean isClearSelectedPosition) {
        Log.d("TAG", "Update singleBYNAME: name=" + nameUpdateItem + "   isClearSelectedPosition=" + isClearSelectedPosition);
        for (int i = 0; i < containerAdtrs.getChildCount(); i++) {
            View view = containerAdtrs.getChildAt(i);
            if (view instanceof ItemFilterSingleSelect) {
                ItemFilterSingleSelect item = ((ItemFilterSingleSelect) view);
                if (item.getName().equals(nameUpdateItem)) {
                    if (isClearSelectedPosition)
                        item.removeSubSelectShared();

                    item.updateData(items);
                    if (item instanceof InterfaceItemFilterSubSelect) {
                        item.recoverSelected();
                    }
                }
            }
        }
    }


    /**
     * Puts saved preference values back into the controls. Prices and owner type are set only when
     * saved text exists; otherwise the fields keep their empty state and tab 0 is used.
     */
    private void resetFieldsFromShared() {
        String priceFrom = ManagerApplication.getInstance().getSharedManager().getValueString("price_from");
        String priceTo = ManagerApplication.getInstance().getSharedManager().getValueString("price_to");
        String wearout = ManagerApplication.getInstance().getSharedManager().getValueString("wearout");
        String ownertype = ManagerApplication.getInstance().getSharedManager().getValueString("ownertype");
        setupContainerLocations();
        if (!TextUtils.isEmpty(priceFrom)) {
            editPriceFrom.setText(priceFrom);
        }
        if (!TextUtils.isEmpty(priceTo)) {
            editPriceTo.setText(priceTo);
        }
        if (category != null && !TextUtils.isEmpty(wearout)) {
        }

        if (!TextUtils.isEmpty(ownertype)) {
            int type = Integer.parseInt(ownertype);
            // Reverses the mapping used on save: a saved "0" selects tab 1 and a saved "1" selects
            // tab 2.
            tabLayout.getTabAt(++type).select();
        } else
            tabLayout.getTabAt(0).select();

        if (!TextUtils.isEmpty(wearout) && spinnerTypeTovar != null) {
            // Saved item type maps to spinner positions: "new" gives 1, "used" gives 2, and any
            // other non-empty value gives 0. With no saved value the spinner is left untouched.
            if (wearout.equals("new"))
                spinnerTypeTovar.setSelection(1);
            else if (wearout.equals("used"))
                spinnerTypeTovar.setSelection(2);
            else
                spinnerTypeTovar.setSelection(0);
        }
        if (category != null && category.isShowSort())
            spinnerSort.setSelection(ManagerApplication.getInstance().getSharedManager().getValueInteger("sort"));
        // The switches are restored whether or not their rows are visible.
        checkBox3D.setChecked(ManagerApplication.getInstance().getSharedManager().getValueBoolean("has3d"));
        checkBoxVideo.setChecked(ManagerApplication.getInstance().getSharedManager().getValueBoolean("hasvideo"));
        checkBoxFoto.setChecked(ManagerApplication.getInstance().getSharedManager().getValueBoolean("hasfoto"));

    }

    /**
     * Used both for the back button and to close the screen after a successful filter response,
     * and it always applies the flip animation. A NullPointerException from the platform call is
     * printed and not rethrown.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            overridePendingTransition(R.anim.flip_left_in, R.anim.flip_right_out);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new RequestParams on every call so no key from an earlier attempt survives. It
     * returns false only when checkData rejects the prices. With a category, "obj" and the
     * attribute filters are added before the general ones.
     */
    private boolean prepareResponseParams() {
        boolean isReady = false;
        params = new RequestParams();
        if (checkData()) {
            if (category != null) { //кастомная категория
                params.add("obj", category.getServerId() + "");
                prepareRequestParamsCustomFilters();
            }
            prepareRequestParamsStaticFilters();
            isReady = true;
        }
        return isReady;
    }

    /**
     * The order check runs only when both prices are filled. For example, 500 to 100 shows an
     * error and returns false, while 100 to 100 passes. One empty field is always accepted.
     */
    private boolean checkData() {
        String priceFrom = editPriceFrom.getText().toString();
        String priceTo = editPriceTo.getText().toString();
        if (!TextUtils.isEmpty(priceFrom) && !TextUtils.isEmpty(priceTo)) {
            long from = Long.parseLong(priceFrom);
            long to = Long.parseLong(priceTo);
            if (to < from) {
                ManagerApplication.getInstance().showToast(R.string.message_error_price_from);
                return false;
            }
        }
        return true;
    }

    /**
     * Every value is added to the request and saved to preferences, so the next opening of the
     * screen shows what was last sent.
     */
    private void prepareRequestParamsStaticFilters() {
        String priceFrom, priceTo;

        int ownertype = tabLayout.getSelectedTabPosition();
        priceFrom = editPriceFrom.getText().toString();
        priceTo = editPriceTo.getText().toString();
        if (category != null) {
            //тип товара
            String wearout = "";
            // When both goods types are allowed, the value comes from the chosen spinner option
            // and an option with an empty value keeps "". When only one type is allowed it is
            // fixed, and when neither is allowed "" is sent and saved.
            if (category.isShowTypeNew() && category.isShowTypeEbu()) {
                Option option = ((AdapterSpinnerFilter) spinnerTypeTovar.getAdapter()).getItemPosition(spinnerTypeTovar.getSelectedItemPosition());
                if (!TextUtils.isEmpty(option.getValue())) {
                    wearout = option.getValue();
                }
            } else if (category.isShowTypeNew()) {
                wearout = "new";
            } else if (category.isShowTypeEbu()) {
                wearout = "used";
            }
            putAndSaveString("wearout", wearout);
            //Сортировка
            if (category.isShowSort()) {
                Option sortOption = ((AdapterSpinnerFilter) spinnerSort.getAdapter()).getItemPosition(spinnerSort.getSelectedItemPosition());
                // An option with an empty value sends no sort and leaves the previously saved sort
                // position in preferences.
                if (!TextUtils.isEmpty(sortOption.getValue())) {
                    params.add("sort", sortOption.getValue());
                    ManagerApplication.getInstance().getSharedManager().putKeyInteger("sort", spinnerSort.getSelectedItemPosition());
                }
            }
        }

        //вкладка 0 — "все", у остальных номер типа на единицу меньше
        String ownertypeStr = "";
        // Subtracts one from the tab position: tab 2 gives "1" and tab 1 gives "0". Tab 0 gives
        // -1, so an empty owner type is sent and saved.
        if (--ownertype >= 0) ownertypeStr = String.valueOf(ownertype);
        putAndSaveString("ownertype", ownertypeStr);

        // A switch that isEdit reports as unchanged adds no parameter and writes no preference, so
        // any earlier saved value stays.
        if (checkBox3D.isEdit()) {
            putAndSaveBoolean("has3d", checkBox3D.isChecked() ? "1" : "0", checkBox3D.isChecked());
        }

        if (checkBoxVideo.isEdit()) {
            putAndSaveBoolean("hasvideo", checkBoxVideo.isChecked() ? "1" : "0", checkBoxVideo.isChecked());
        }
        if (checkBoxFoto.isEdit()) {
            putAndSaveBoolean("hasfoto", checkBoxFoto.isChecked() ? "1" : "0", checkBoxFoto.isChecked());
        }
        // Empty price fields are not sent, and a saved price is removed from preferences.
        if (!TextUtils.isEmpty(priceFrom)) {
            putAndSaveString("price_from", priceFrom);
        } else
            ManagerApplication.getInstance().getSharedManager().removeKey("price_from");
        if (!TextUtils.isEmpty(priceTo)) {
            putAndSaveString("price_to", priceTo);
        } else
            ManagerApplication.getInstance().getSharedManager().removeKey("price_to");

        // The location container adds its own parameters to params, after all other general
        // filters.
        if (containerLocations instanceof InterfaceItemFilter) {
            containerLocations.getBodyResponse(params);
        }

    }

    /**
     * Only attribute views whose isEdit is true contribute. getBodyResponse returns the params to
     * use from then on, and that result replaces the field.
     */
    private void prepareRequestParamsCustomFilters() {
        for (int i = 0; i < containerAdtrs.getChildCount(); i++) {
            View view = containerAdtrs.getChildAt(i);
            if (view instanceof InterfaceItemFilter) {
                InterfaceItemFilter item = ((InterfaceItemFilter) view);
                if (item.isEdit()) {
                    params = item.getBodyResponse(params);
                }
            }
        }
        Log.v("TAG", "Параметры запроса кастомных фильтров: " + params);
    }

    private void putAndSaveString(String key, String value) {
        params.add(key, value);
        ManagerApplication.getInstance().getSharedManager().putKeyString(key, value);
    }

    /**
     * The request gets "1" or "0", while preferences store the real boolean that
     * resetFieldsFromShared reads back.
     */
    private void putAndSaveBoolean(String key, String value, boolean checked) {
        params.add(key, value);
        ManagerApplication.getInstance().getSharedManager().putKeyBoolean(key, checked);
    }


    /**
     * Passes the currently saved location ids so the picker can start from them; the chosen ids
     * come back through onActivityResult with REQUEST_CODE_LOCATION.
     */
    private void openActivityLocation() {
        Intent intent = new Intent(ActivityFilter.this, ActivityLocationSuggestion.class);
        intent.putExtra(ActivityLocationSuggestion.KEY_MODE, ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_MY);
        String contursID = ManagerApplication.getInstance().getSharedManager().getValueString("contur");
        if (!TextUtils.isEmpty(contursID)) {
            String[] s = contursID.split(";");
            long[] ids = new long[s.length];
            for (int i = 0; i < s.length; i++) {
                ids[i] = Long.parseLong(s[i]);
            }
            intent.putExtra(ActivityLocationSuggestion.KEY_IDS, ids);
        }
        startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

    private View.OnClickListener onClickTown = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openActivityLocation();
        }
    };

    private void displayLocation(List<Contur> conturs) {

    }

    /**
     * Orders attributes by ascending getSort value, for example sorts 3 and 1 put the attribute
     * with 1 first.
     */
    public class CustomComparatorAdatrSort implements Comparator<Adatr> {

        @Override
        public int compare(Adatr adatr1, Adatr adatr2) {
            return adatr1.getSort() - adatr2.getSort();
        }
    }


}
