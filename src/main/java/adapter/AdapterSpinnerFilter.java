/*
 * Feeds a spinner whose rows draw titles from an Option list. The String array given to the base
 * class sets how many rows there are. The closed spinner shows each row's image, while the
 * dropdown rows hide it. A position that has no Option falls back to the first one.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mifors.akano.R;

import java.util.List;

import model.Option;

/**
 * Adapter for spinner widget to allow adding of images to the text
 */
public class AdapterSpinnerFilter extends ArrayAdapter<String> {

    private List<Option> data;
    private int resLayout;
    private LayoutInflater inflater;

    public AdapterSpinnerFilter(Context context, int resource, List<Option> objects, String[] arr) {
        // The base class counts the String array, but rows read data by the same position, so the
        // two are expected to line up one to one.
        super(context, resource, arr);
        data = objects;
        resLayout = resource;
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Option getItemPosition(int position) {
        return data.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(parent, true, data.get(position), convertView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // If data is shorter than the array, the IndexOutOfBoundsException is caught and the
            // closed view shows data.get(0) instead.
            convertView = getCustomView(parent, false, data.get(position), convertView);
        } catch (IndexOutOfBoundsException e) {
            if (convertView!=null || convertView == null) {
                convertView = getCustomView(parent, false, data.get(0), convertView);
            }
        }
        return convertView;
    }

    public View getCustomView(ViewGroup parent, boolean isDropDown, Option option, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resLayout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the left padding is reset to 0; top, right and bottom keep the layout's values.
        convertView.setPadding(0, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());

        // Visibility is set in both branches because the same recycled view can serve the closed
        // spinner and the dropdown.
        if (isDropDown) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
        }

        holder.title.setText( option.getTitle() );

        return convertView;
    }

    /**
     * Counts the Option list, which can differ from the base getCount taken from the String array.
     */
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    private class ViewHolder {
        TextView title;
        ImageView imageView;

        public ViewHolder(View holder) {
            title = (TextView) holder.findViewById(R.id.title);
            imageView = (ImageView) holder.findViewById(R.id.img);
        }
    }
}
