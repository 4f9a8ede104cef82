/*
 * Builds a titled spinner filter from an Adatr attribute and its AdValue options, with a "not
 * selected" placeholder at position 0. When the chosen option names a sub-select, the listener
 * passes that option's sub-options and name to InterfaceUpdateItemFilter. Otherwise it passes null
 * when the placeholder is chosen. The selected position is saved in the shared manager under the
 * filter's key when getBodyResponse runs. recoverSelected reapplies it whenever the data is
 * rebuilt. getBodyResponse adds the chosen option's value under that key unless the placeholder is
 * chosen.
 */
package ui;

import adapter.AdapterSpinnerFilter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;
import interfaces.InterfaceItemFilterSubSelect;
import interfaces.InterfaceUpdateItemFilter;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;

import model.AdValue;
import model.Adatr;
import model.Contur;
import model.Option;

import org.json.JSONArray;

public class ItemFilterSingleSelect extends RelativeLayoutFilterEdit implements InterfaceItemFilter, InterfaceItemFilterSubSelect {

    /**
     * Value of the placeholder option; getBodyResponse skips it, and the listener reports a null
     * option list for it.
     */
    public static final String KEY_EMPTY_SELECT_NONE = "key_empty_select_none";


    /**
     * Both the request parameter name and the shared-manager key for the saved position; built in
     * initData.
     */
    private String key;

    private InterfaceUpdateItemFilter interfaceUpdateItemFilter;

    private Spinner spinner;

    private AdapterSpinnerFilter adapter;

    private AdValue adValue;
    private Adatr adatr;

    AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        // Starts at 0 and lives in the single listener instance, so it survives adapter rebuilds
        // done by restart or updateData.
        int lastSelectedPosition = 0;

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            setEdit(true);

            Log.d("TAG", "Selected: " + key + "  position=" + position + "   lastSelectedPosition=" + lastSelectedPosition);

            // Guards against positions beyond the adapter's item list before reading an Option.
            if (position < adapter.getItemCount()) {
                Option option = adapter.getItemPosition(position);
                if (!TextUtils.isEmpty(option.getSubSelectName()) && interfaceUpdateItemFilter != null) {
                    // Choosing the placeholder sends a null list with the third argument true.
                    if (option.getValue().equals(KEY_EMPTY_SELECT_NONE)) {
                        interfaceUpdateItemFilter.updateSingle(null, option.getSubSelectName(), true);
                    } else if (lastSelectedPosition == 0 || lastSelectedPosition == position) {
                        interfaceUpdateItemFilter.updateSingle(option.getSubSelect().getListOptions(), option.getSubSelectName(), false);
                    } else {
                        interfaceUpdateItemFilter.updateSingle(option.getSubSelect().getListOptions(), option.getSubSelectName(), true);
                    }
                }
            }

            lastSelectedPosition = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {}
    };


    public ItemFilterSingleSelect(Context context, AdValue adValue, Adatr adatr, InterfaceUpdateItemFilter interfaceUpdateItemFilter) {
        super(context);
        this.adValue = adValue;
        this.adatr = adatr;
        this.interfaceUpdateItemFilter = interfaceUpdateItemFilter;
        init(context);
    }


    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_filter_single_select, null);
        addView(v);

        spinner = (Spinner) findViewById(R.id.spinner);

        initData();
    }

    private void initData() {

        Log.v("TAG", "Parent: " + adatr.getParentId() + "  " + adatr.getTitle());

        // A top-level attribute keys on its own id: parentId 0 with server id 17 gives "adatr_17".
        // A child keys on its parent: parentId 5 gives "adatr_5".
        if(adatr.getParentId() == 0) {
            key = "adatr_" + adatr.getServerId();
        }else {
            key = "adatr_" + adatr.getParentId();
        }


        // The AdValue title wins when present; otherwise the attribute title is shown.
        if (TextUtils.isEmpty(adValue.getTitle())) {
            ((TextView) findViewById(R.id.title)).setText(adatr.getTitle());
        } else {
            ((TextView) findViewById(R.id.title)).setText(adValue.getTitle());
        }

        ArrayList<Option> listOptions;

        if (adValue.getOption() != null) {
            // Copies the option list so inserting the placeholder leaves the AdValue's own list
            // unchanged.
            listOptions = new ArrayList<>(adValue.getOption().getListOptions());
        } else {
            listOptions = new ArrayList<>();
        }

        if (listOptions.size() > 0 && listOptions.get(0).getSubSelect() != null) {
            // The placeholder takes the first option's sub-select name, so choosing it still
            // notifies the callback and lets it clear the sub-select.
            Option option = new Option(KEY_EMPTY_SELECT_NONE, getContext().getString(R.string.title_not_selected));
            option.setSubSelectName(listOptions.get(0).getSubSelectName());
            // listOptions is a copy of the AdValue's list, so initData and restart insert the
            // placeholder once each into a list of their own.
            listOptions.add(0, option);
        } else {
            listOptions.add(0, new Option(KEY_EMPTY_SELECT_NONE, getContext().getString(R.string.title_not_selected)));
        }

        updateData(listOptions);

        // The listener is attached before recoverSelected, so the restored selection also goes
        // through onItemSelected.
        spinner.setOnItemSelectedListener(spinnerListener);

        recoverSelected();
    }

    public void updateData(ArrayList<Option> listOptions) {

        // A null list rebuilds the options from the AdValue through initData.
        if (listOptions == null) {
            initData();
        } else {


            // The String array only gives ArrayAdapter its row count; option rows come from
            // listOptions.
            adapter = new AdapterSpinnerFilter(getContext(),
                    R.layout.item_spinner_right_black, listOptions, new String[listOptions.size()]);
            spinner.setVisibility(View.VISIBLE);
            spinner.setAdapter(adapter);

        }
    }


    public void restart() {
        // Rebuilds from the AdValue and then reapplies the saved position rather than forcing the
        // placeholder.
        initData();
    }

    @Override
    public void update(List<Contur> items) {

    }


    @Override
    public RequestParams getBodyResponse(RequestParams params) {

        Option option = adapter.getItemPosition(spinner.getSelectedItemPosition());

        // Saves the position on every call, so a later recoverSelected restores this choice.
        ManagerApplication.getInstance().getSharedManager().putKeyInteger(key, spinner.getSelectedItemPosition());

        // E.g. position 2 holding an option with value "7" adds adatr_17=7; the placeholder or an
        // empty title adds nothing.
        if(!option.getValue().equals(KEY_EMPTY_SELECT_NONE) && !TextUtils.isEmpty(option.getTitle())) {
            params.add(key, option.getValue());
        }

        return params;
    }

    @Override
    public JSONArray getJSONArray(JSONArray body) {
        return null;
    }

    @Override
    public boolean isEdit() {
        return super.isEdit();
    }

    public String getName() {
        if (adValue != null) {
            // Returns the AdValue's filter value, or "" when no AdValue is set.
            return adValue.getFilter().getValue();
        }
        return "";
    }


    public void recoverSelected() {

        int savedPosition = ManagerApplication.getInstance().getSharedManager().getValueInteger(key);

        Log.e("TAG", "Recovery selected: "+key+"  "+savedPosition);

        if(spinner != null) {
            // A saved index that is beyond the current adapter falls back to the placeholder at 0.
            if (savedPosition < spinner.getAdapter().getCount()) {
                spinner.setSelection(savedPosition);
            } else {
                spinner.setSelection(0);
            }
        }
    }

    @Override
    public void removeSubSelectShared() {
        // Clearing the key makes the next recoverSelected fall back to whatever the shared manager
        // returns for a missing key.
        if(!TextUtils.isEmpty(key)) {
            ManagerApplication.getInstance().getSharedManager().removeKey(key);
        }
    }
}
