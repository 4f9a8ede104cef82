/*
 * Lists Contur entries, showing each one's title with its parent name below it. getCount and
 * getItem read the adapter's own list field, and setList swaps that field and redraws. updateList
 * redraws after the current list has been changed in place.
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

public class AdapterSuggestion extends ArrayAdapter<Contur>{
    private List<Contur> list;
    private LayoutInflater inflater;

    public AdapterSuggestion(Context context, int resource, List<Contur> objects) {
        super(context, resource, objects);
        list = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contur contur = list.get(position);
        ViewHolder holder;
        View view;
        if (convertView == null) {
            // Inflated without a parent, so layout params from the row's root are not applied.
            view = inflater.inflate(R.layout.item_suggestion, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        holder.locationTitle.setText( contur.getTitle() );
        holder.locationParent.setText(contur.getParentname());
        return view;
    }

    public class ViewHolder {
        TextView locationTitle;
        TextView locationParent;

        public ViewHolder(View view) {
            locationTitle = (TextView) view.findViewById(R.id.item_suggestion_title);
            locationParent = (TextView) view.findViewById(R.id.item_suggestion_parent);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Contur getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it changes whenever the list is reordered or replaced.
        return i;
    }

    public void updateList() {
        // For use after the current list has been changed in place.
        notifyDataSetChanged();
    }

    public void setList(List<Contur> items) {
        // Only this field is replaced; the base ArrayAdapter still refers to the list given to the
        // constructor.
        this.list = items;
        notifyDataSetChanged();
    }
}
