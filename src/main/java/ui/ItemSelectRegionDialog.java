/*
 * A filter row with a single-select spinner of regions, with a "not selected" entry prepended at
 * index 0. The constructor builds that list and binds it to the inner AdapterSpinnerFilterSingle.
 * It then picks the initial selection from a stored "region" integer, or, when that value is 0,
 * from ManagerLocalData's current region. The adapter draws every row from its own Region list,
 * while the base ArrayAdapter receives a String array of the same length, which sets the item
 * count. The InterfaceItemFilter methods here either do nothing, return null, or pass their input
 * back.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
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
import managers.ManagerLocalData;

import model.Contur;
import model.Region;

import org.json.JSONArray;

public class ItemSelectRegionDialog extends RelativeLayoutFilterEdit implements InterfaceItemFilter {
    private AdapterSpinnerFilterSingle adapter;
    List<Region> listItems;
    private Spinner spinner;

    public ItemSelectRegionDialog(Context context, List<Region> listItems, String title) {
        super(context);

        // Inflated without a parent, so the layout_ attributes on the XML root are dropped and
        // addView applies default layout params.
        addView(LayoutInflater.from(context).inflate(R.layout.item_filter_single_select, null));

        ((TextView) findViewById(R.id.title)).setText(title);

        ArrayList<Region> list = new ArrayList<>();
        // The placeholder occupies index 0, so every passed region sits one position higher in the
        // spinner than in listItems.
        list.add(new Region(getContext().getString(R.string.title_not_selected)));
        list.addAll(listItems);

        this.listItems = list;
        spinner = (Spinner) findViewById(R.id.spinner);
        // The String array holds only nulls; it fixes getCount at list.size(), while the shown
        // text comes from data through getCustomView.
        adapter = new AdapterSpinnerFilterSingle(this.getContext(), R.layout.item_spinner_right_black, list, new String[list.size()]);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Region currentRegion = ManagerLocalData.getCurrentRegion();
        // A nonzero stored value is used directly as a spinner index, so it must match this list's
        // order, including the placeholder at 0.
        int position = ManagerApplication.getInstance().getSharedManager().getValueInteger("region");
        if (position == 0) {
            if (currentRegion != null) {
                // getPositionItem returns 0 when no server id matches, so an unknown current
                // region leaves the placeholder selected.
                spinner.setSelection(adapter.getPositionItem(currentRegion));
            }
        } else {
            spinner.setSelection(position);
        }
    }

    @Override
    public void restart() {

    }

    @Override
    public void update(List<Contur> mCatList) {

    }

    @Override
    public JSONArray getJSONArray(JSONArray obj) {
        // Returns null whatever obj holds, so this row adds nothing to a JSON array.
        return null;
    }

    @Override
    public RequestParams getBodyResponse(RequestParams params) {
        // Adds no request parameters and returns the same params object it was given.
        return params;
    }

    @Override
    public boolean isEdit() {
        return super.isEdit();
    }

    public class AdapterSpinnerFilterSingle extends ArrayAdapter<String> {
        private int resLayout;
        private LayoutInflater inflater;
        private List<Region> data;

        public AdapterSpinnerFilterSingle(Context activitySpinner, int resLayout, List<Region> objects, String[] obs) {
            super(activitySpinner, resLayout, obs);
            data = objects;
            this.resLayout = resLayout;
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public Region getItemPosition(int position) {
            return data.get(position);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows and the collapsed view share getCustomView; only the image visibility
            // differs between them.
            return getCustomView(parent, true, data.get(position), convertView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(parent, false, data.get(position), convertView);
        }


        public View getCustomView(ViewGroup parent, boolean isDropDown, Region option, View convertView) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(resLayout, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The left padding is forced to 0 on every bind, for new and recycled rows alike, and
            // the other three paddings are kept.
            convertView.setPadding(0, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());

            if (isDropDown) {
                holder.imageView.setVisibility(GONE);
            } else {
                holder.imageView.setVisibility(VISIBLE);
            }

            holder.title.setText(option.getTitle());

            return convertView;
        }

        public int getPositionItem(Region r) {
            for (int i = 0; i < data.size(); i++) {
                // Linear scan that returns the first region with an equal server id, and 0, the
                // placeholder, when none matches.
                if (data.get(i).getServerId() == r.getServerId()) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * Holds the title and image views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        private class ViewHolder {
            TextView title;
            ImageView imageView;

            public ViewHolder(View holder) {
                title = (TextView) holder.findViewById(R.id.title);
                imageView = (ImageView) holder.findViewById(R.id.img);
            }
        }
    }
}
