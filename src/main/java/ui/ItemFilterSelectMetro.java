/*
 * Builds a titled single-choice spinner filter whose first row is a "not selected" placeholder
 * followed by the given Contur items. The inner adapter draws every row from that Contur list. The
 * outer view keeps the chosen index in the shared manager under "metro" and restores it on
 * construction. getBodyResponse turns the current row into a "district" request parameter holding
 * the Contur's server id. The placeholder adds no parameter. setListItems swaps in new items and
 * keeps the same placeholder at position 0.
 */
package ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.mifors.akano.R;

import interfaces.InterfaceItemFilter;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;

import model.Contur;

import org.json.JSONArray;

public class ItemFilterSelectMetro extends RelativeLayoutFilterEdit implements InterfaceItemFilter {

    private Spinner spinner;
    private AdapterSpinnerFilterSingle adapter;
    /**
     * Always holds the placeholder at index 0 followed by the real items; setListItems depends on
     * that first entry being present.
     */
    List<Contur> listItems;

    /**
     * Request parameter name written by getBodyResponse; the constructor sets it to "district".
     */
    private String key = "";


    public ItemFilterSelectMetro(Context context, List<Contur> items, String title) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.item_filter_single_select, null);
        addView(v);

        key = "district";
        ((TextView) findViewById(R.id.title)).setText(title);

        // first entry is the "not selected" placeholder
        ArrayList<Contur> listobj = new ArrayList<>();
        Contur contur = new Contur();
        contur.setTitle(getResources().getString(R.string.title_not_selected));
        listobj.add(contur);

        listobj.addAll(items);
        listItems = listobj;


        spinner = (Spinner) findViewById(R.id.spinner);
        // Touching the spinner marks the filter as edited; returning false leaves the touch
        // unconsumed, so the spinner still opens its drop-down.
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setEdit(true);
                return false;
            }
        });

        // ArrayAdapter takes its row count from the length of this String array, so the array is
        // sized to listobj; its entries stay null because rows are drawn from listobj.
        adapter = new AdapterSpinnerFilterSingle(getContext(),
                R.layout.item_spinner_right_black, listobj, new String[listobj.size()]);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the programmatic one made by updateCurrentSpinner,
                // overwrites the saved "metro" index.
                ManagerApplication.getInstance().getSharedManager().putKeyInteger("metro", position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs after the selection listener is attached, so the restored index goes through the
        // same listener as a user choice.
        updateCurrentSpinner();

    }

    /**
     * Restores the saved index. A stale index from a longer list falls back to the placeholder at 0.
     */
    public void updateCurrentSpinner() {
        int index = ManagerApplication.getInstance().getSharedManager().getValueInteger("metro");
        spinner.setSelection(index < adapter.getCount() ? index : 0);
    }

    public void restart() {
        // Selecting the placeholder sends position 0 through the selection listener, which stores
        // 0 under "metro".
        spinner.setSelection(0);
    }

    @Override
    public void update(List<Contur> items) {

    }


    @Override
    public RequestParams getBodyResponse(RequestParams params) {

        Contur contur;

        // The spinner position indexes the list that includes the placeholder, so position 3
        // returns items[2] from the constructor's list.
        contur = adapter.getItemPosition(spinner.getSelectedItemPosition());

        // Adds the parameter only for a real item with a non-empty title; e.g. an item with server
        // id 42 adds district=42.
        if (!contur.getTitle().equals(getContext().getString(R.string.title_not_selected)) && !TextUtils.isEmpty(contur.getTitle())) {
            params.add(key, contur.getServerId() + "");
        }

        return params;
    }

    public JSONArray getJSONArray(JSONArray body) {
        return null;
    }

    /**
     * Shows the new items after the same "not selected" placeholder, so spinner position n still
     * maps to items[n-1].
     */
    public void setListItems(List<Contur> listItems) {
        ArrayList<Contur> listobj = new ArrayList<>();
        // Reuses the placeholder built in the constructor, so its title matches the check in
        // getBodyResponse.
        listobj.add(this.listItems.get(0));
        listobj.addAll(listItems);
        this.listItems = listobj;
        // A fresh adapter is needed because the row count comes from the array length given at
        // construction; this method does not call updateCurrentSpinner afterwards.
        adapter = new AdapterSpinnerFilterSingle(getContext(),
                R.layout.item_spinner_right_black, listobj, new String[listobj.size()]);
        spinner.setAdapter(adapter);
    }

    @Override
    public boolean isEdit() {
        return super.isEdit();
    }


    /**
     * Adapter whose count comes from the String array passed to super, while each row's text comes
     * from the parallel Contur list.
     */
    public class AdapterSpinnerFilterSingle extends ArrayAdapter<String> {

        private List<Contur> data;
        private int resLayout;
        private LayoutInflater inflater;

        public AdapterSpinnerFilterSingle(Context context, int resource, List<Contur> objects, String[] strings) {
            super(context, resource, strings);
            this.data = objects;
            this.resLayout = resource;

            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The index includes the placeholder, so 0 always returns the "not selected" entry.
         */
        public Contur getItemPosition(int position) {
            return data.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(parent, true, data.get(position), convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(parent, false, data.get(position), convertView);
        }

        public View getCustomView(ViewGroup parent, boolean isDropDown, Contur contur, View convertView) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(resLayout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Left padding is forced to 0 on every bind, including recycled views, while the other
            // three sides are kept.
            convertView.setPadding(0, convertView.getPaddingTop(), convertView.getPaddingRight(),
                    convertView.getPaddingBottom());
            // The image is shown only in the closed spinner and hidden in drop-down rows.
            if (isDropDown) {
                holder.imageView.setVisibility(View.GONE);

            } else {
                holder.imageView.setVisibility(View.VISIBLE);
            }
            holder.title.setText(contur.getTitle());

            return convertView;
        }

        /**
         * Caches the title and image lookups on the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView title;
            ImageView imageView;

            public ViewHolder(View view) {
                title = (TextView) view.findViewById(R.id.title);
                imageView = (ImageView) view.findViewById(R.id.img);

            }
        }
    }
}
