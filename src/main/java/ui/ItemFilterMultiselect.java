/*
 * Shows a filter row where the user switches on several entries in a dialog: either the options of
 * an ad attribute or a list of districts (Contur). The selection is held twice, as a boolean flag
 * per position and as a list of chosen positions. Each toggle is also written to shared storage as
 * "key_position", so updateSelectedData can rebuild the state from ManagerLocalData later. Before
 * the dialog opens, setupDataShowDialog copies the current state into the "last" fields; Cancel
 * restores those copies and rewrites the stored keys, while Yes only refreshes the count label.
 * getBodyResponse turns the chosen positions into request parameters, all under one key.
 */
package ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;
import managers.ManagerLocalData;

import model.AdValue;
import model.Adatr;
import model.Contur;
import model.Option;

import org.json.JSONArray;

/**
 * Мультиселект для массива данных Option и Contur.
 */
public class ItemFilterMultiselect extends RelativeLayoutFilterEdit implements InterfaceItemFilter {

    /**
     * Prefix of the stored selection keys and name of the request parameter: "adatr_" plus the
     * attribute's server id in attribute mode, otherwise the value given to setKey, or "district"
     * when that is empty.
     */
    private String key;
    private AdValue adValue;
    /**
     * Null when no attribute was found; the widget then works in district mode and reads
     * listDistricts instead of the attribute's options.
     */
    private Adatr adatr;
    /**
     * Positions currently switched on, in the order they were switched on; its size is the number
     * shown in the count label.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    /**
     * Copy of selectedItems taken when the dialog opens, put back by Cancel.
     */
    private ArrayList<Integer> lastSelectedItems = new ArrayList<>();
    /**
     * Checked flag per list position, read by both adapters; it must be at least as long as the
     * list shown, because getView indexes it by row position.
     */
    private boolean[] selectedMulti = null;
    /**
     * Copy of selectedMulti taken when the dialog opens, read by Cancel.
     */
    private boolean[] lastSelectedMulti = null;
    private List<Contur> listDistricts;
    private TextView titleCountSelected;
    private ArrayAdapterOption adapterSelect;
    private ArrayAdapterDistrict adapterDistrict;

    /**
     * Leaves adatr null, so the widget is in district mode; setListDistricts must be called before
     * init, because updateSelectedData sizes the flags from listDistricts.
     */
    public ItemFilterMultiselect(Context context) {
        super(context);
    }

    /**
     * init runs before initTitle because initTitle looks up views in the layout that init
     * inflates. The click passes null districts, which makes showDialogMultiselect take the
     * options branch.
     */
    public ItemFilterMultiselect(Context context, final AdValue advalue) {
        super(context);
        this.adValue = advalue;
        this.adatr = Adatr.find(Adatr.class, advalue.getAdatrId());
        init(context);
        initTitle(adatr.getTitle());

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogMultiselect(advalue.getOption().getListOptions(), null, advalue.getTitle());
            }
        });
    }

    /**
     * Inflates the row first, since updateSelectedData and the count label look up views inside
     * it.
     */
    public void init(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.item_filter_multiselect, null));

        updateSelectedData();
    }

    /**
     * Allocates fresh flags sized to the current list, then rebuilds the selection from stored
     * keys. Example: key "adatr_7" and stored entry "adatr_7_3": removing the key leaves "_3",
     * removing "_" leaves "3", so position 3 is flagged and added. A parse or index failure ends
     * the loop, keeps the entries read so far and only prints the exception.
     */
    public void updateSelectedData() {
        titleCountSelected = (TextView) findViewById(R.id.title_select);

        if (adatr != null) {
            this.key = "adatr_" + adatr.getServerId();
            setSelectedMulti(new boolean[adValue.getOption().getListOptions().size()]);
        } else {
            // A key set through setKey is kept; only an empty key falls back to "district".
            if (TextUtils.isEmpty(key))
                key = "district";

            setSelectedMulti(new boolean[listDistricts.size()]);
        }

        // Both lists are replaced, so any earlier snapshot is dropped before the stored entries
        // are read.
        this.selectedItems = new ArrayList<>();
        this.lastSelectedItems = new ArrayList<>();

        try {
            ArrayList<String> list = ManagerLocalData.getListSelecteds(key);
            for (String s : list) {
                String num = s.replace(key, "");
                if (!TextUtils.isEmpty(num)) {
                    int number = Integer.parseInt(num.replace("_", ""));
                    selectedMulti[number] = true;
                    selectedItems.add(number);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateTitleCountSelected();
    }

    /**
     * Sets selectedMulti to null so the next setupDataShowDialog allocates a new array; the stored
     * keys are left in place.
     */
    private void resetVariables() {
        this.selectedItems = new ArrayList<>();
        this.lastSelectedItems = new ArrayList<>();
        this.selectedMulti = null;
        this.lastSelectedMulti = null;
    }

    /**
     * A non-null options list wins; districts are used only when options is null. The item is
     * marked as edited as soon as the dialog opens.
     */
    public void showDialogMultiselect(List<Option> options, List<Contur> districts, String title) {
        setEdit(true);

        ListView list = new ListView(getContext());

        if (options != null) {
            // The snapshot is taken before the adapter is built, so Cancel can restore the state
            // from before this dialog.
            setupDataShowDialog(options.size());

            adapterSelect = new ArrayAdapterOption(getContext(), R.layout.item_row_multiselect, options, listenerCheck);
            list.setAdapter(adapterSelect);
        } else {
            setupDataShowDialog(districts.size());

            adapterDistrict = new ArrayAdapterDistrict(getContext(), R.layout.item_row_multiselect, districts, listenerCheck);
            list.setAdapter(adapterDistrict);

            // Kept so getBodyResponse can map chosen positions to district server ids.
            listDistricts = districts;
        }

        AlertDialog.Builder builder;
        // Lollipop and later get the light Material alert theme; older versions use the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }

        AlertDialog dialog = builder
                .setTitle(title)
                .setPositiveButton(R.string.title_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The switch listener has already applied every change, so confirming only
                        // refreshes the count.
                        updateTitleCountSelected();
                    }
                })
                .setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Copies each flag back from the snapshot and rewrites the stored entry
                        // for that position to match, undoing toggles written during this dialog.
                        // lastSelectedMulti must be at least as long as selectedMulti.
                        for (int i = 0; i < selectedMulti.length; i++) {
                            selectedMulti[i] = lastSelectedMulti[i];
                            if (selectedMulti[i]) {
                                ManagerApplication.getInstance().getSharedManager().putKeyString(key + "_" + i, String.valueOf(i));
                            } else {
                                ManagerApplication.getInstance().getSharedManager().removeKey(key + "_" + i);
                            }
                        }

                        // The count label is not touched here, because toggles inside the dialog
                        // never changed it.
                        selectedItems = new ArrayList<>();
                        selectedItems.addAll(lastSelectedItems);
                        lastSelectedItems = new ArrayList<>();
                    }
                })
                .create();

        // The back key and touches outside do not close the dialog, so it closes through Yes or
        // Cancel.
        dialog.setCancelable(false);
        dialog.setView(list);
        dialog.show();
    }

    /**
     * Allocates flags only when none exist, so flags loaded by updateSelectedData survive.
     * Example: size 5 with flag 2 set gives lastSelectedMulti [F,F,T,F,F] and lastSelectedItems
     * [2].
     */
    public void setupDataShowDialog(int size) {
        if (selectedMulti == null)
            selectedMulti = new boolean[size];

        lastSelectedItems = new ArrayList<>();
        lastSelectedItems.addAll(selectedItems);
        lastSelectedMulti = new boolean[size];
        // The loop runs to selectedMulti.length, so the existing flag array must not be longer
        // than size.
        for (int i = 0; i < selectedMulti.length; i++) {
            lastSelectedMulti[i] = selectedMulti[i];
        }
    }

    /**
     * Shows the localized "selected" text followed by the count in parentheses, e.g. "(3)".
     */
    public void updateTitleCountSelected() {
        titleCountSelected.setText(getContext().getString(R.string.title_selected) + " (" + selectedItems.size() + ")");
    }

    public void initTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);

        updateTitleCountSelected();
    }

    @Override
    public void restart() {
        // After the reset the label shows a count of 0.
        resetVariables();
        updateTitleCountSelected();
    }

    @Override
    public void update(List<Contur> districts) {

    }

    @Override
    public RequestParams getBodyResponse(RequestParams params) {
        if (adatr != null)
            for (Integer index : selectedItems) {
                Option option = adValue.getOption().getListOptions().get(index);
                params.add(key, option.getValue());
            }
        else {
            for (Integer index : selectedItems) {
                Contur district = listDistricts.get(index);
                params.add(key, "" + district.getServerId());
            }
        }

        return params;
    }

    @Override
    public JSONArray getJSONArray(JSONArray jsonArray) {
        return null;
    }

    /**
     * Возвращает значение isEdit: существует ли значение в органе фильтра.
     */
    @Override
    public boolean isEdit() {
        return super.isEdit();
    }

    /**
     * The position comes from the tag that getView sets. Switching on adds the position and stores
     * "key_position" with the position as its value, e.g. "adatr_7_2" = "2"; switching off removes
     * both, but only if the position was in the list.
     */
    private CompoundButton.OnCheckedChangeListener listenerCheck = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getTag() != null) {
                int position = Integer.parseInt(buttonView.getTag().toString());
                selectedMulti[position] = isChecked;

                if (isChecked) {
                    selectedItems.add(position);
                    ManagerApplication.getInstance().getSharedManager().putKeyString(key + "_" + position, String.valueOf(position));
                } else if (selectedItems.contains(position)) {
                    // The cast makes List.remove(Object) remove the value instead of treating the
                    // number as a list index.
                    selectedItems.remove((Integer) position);
                    ManagerApplication.getInstance().getSharedManager().removeKey(key + "_" + position);
                }
            }
        }
    };

    /**
     * Кастомный аддаптер для списка данных Option.
     */
    private class ArrayAdapterOption extends ArrayAdapter<Option> {
        private LayoutInflater inflater;
        private CompoundButton.OnCheckedChangeListener listener;

        public ArrayAdapterOption(Context context, int resource, List<Option> objects, CompoundButton.OnCheckedChangeListener listener) {
            super(context, resource, objects);

            inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Option option = getItem(position);

            View view = inflater.inflate(R.layout.item_row_multiselect, null);

            ((TextView) view.findViewById(R.id.title)).setText(option.getTitle());
            SwitchCompat share_checkbox = (SwitchCompat) view.findViewById(R.id.checkbox);
            share_checkbox.setTag(position);
            share_checkbox.setChecked(selectedMulti[position]);
            share_checkbox.setOnCheckedChangeListener(listener);

            return view;
        }
    }

    public boolean[] getSelectedMulti() {
        return selectedMulti;
    }

    /**
     * updateSelectedData uses this to size the flags to the current list.
     */
    public void setSelectedMulti(boolean[] selectedMulti) {
        this.selectedMulti = selectedMulti;
    }

    public List<Contur> getListDistricts() {
        return listDistricts;
    }

    /**
     * Needed before init in district mode, since the flag array is sized from this list.
     */
    public void setListDistricts(List<Contur> listDistricts) {
        this.listDistricts = listDistricts;
    }

    /**
     * Used in district mode only when not empty; attribute mode overwrites it.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Кастомный аддаптер для списка данных Contur.
     */
    private class ArrayAdapterDistrict extends ArrayAdapter<Contur> {
        private LayoutInflater inflater;
        private CompoundButton.OnCheckedChangeListener listener;

        public ArrayAdapterDistrict(Context context, int resource, List<Contur> objects, CompoundButton.OnCheckedChangeListener listener) {
            super(context, resource, objects);

            this.inflater = LayoutInflater.from(context);
            this.listener = listener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Contur district = getItem(position);

            View view = inflater.inflate(R.layout.item_row_multiselect, null);

            ((TextView) view.findViewById(R.id.title)).setText(district.getTitle());

            // If selectedMulti is shorter than the district list, setChecked throws here; the
            // exception is printed and the row is returned unchecked and without the listener.
            try {
                SwitchCompat share_checkbox = (SwitchCompat) view.findViewById(R.id.checkbox);
                share_checkbox.setTag(position);
                share_checkbox.setChecked(selectedMulti[position]);
                share_checkbox.setOnCheckedChangeListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

}
