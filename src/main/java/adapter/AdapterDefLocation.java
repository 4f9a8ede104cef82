/*
 * Feeds a list of Contur items to an AdapterView, one row per item showing its title. Row views
 * are recycled through a holder stored in each view's tag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mifors.akano.R;

import java.util.List;

import model.Contur;

public class AdapterDefLocation extends ArrayAdapter<Contur> {

    private List<Contur> list;
    private LayoutInflater inflater;

    public AdapterDefLocation(Context context, int textViewResourceId,
                              List<Contur> objects) {
        super(context, textViewResourceId, objects);
        list = objects;
        inflater = LayoutInflater.from(context);
    }

    public void remove(Contur object) {
        super.remove(object);
    }

    /**
     * A recycled convertView already carries its ViewHolder in its tag, so only new views are
     * inflated and searched for the title view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        Contur location = list.get(position);
        if (view == null) {
            // Inflated with no parent, so the root layout params written in the item layout are
            // not applied.
            view = inflater.inflate(R.layout.item_deflocation, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.locationTitle.setText(location.getTitle());
        return view;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Contur getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are
        // removed.
        return position;
    }

    public class ViewHolder {
        TextView locationTitle;

        public ViewHolder(View v) {
            locationTitle = (TextView) v.findViewById(R.id.item_deflocation_title);
        }
    }


}
