/*
 * Fills a gallery grid with square thumbnails whose side is derived from the stored screen width,
 * marks one selected position and badges video and 3D items. The constructor reads the width
 * before any row exists, and each ViewHolder sizes its image from it. getView then loads the small
 * photo through Picasso, toggles the selection overlay against selectedPositionItem and shows or
 * hides the type badge. Callers move the highlight through setSelectedPositionItem; rows already
 * drawn change only when the grid redraws them.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mifors.akano.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;

import model.ItemGalery;

public class AdapterGaleryMiniatureGrid extends ArrayAdapter<ItemGalery> {

    private List<ItemGalery> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Starts at 0, so the first item is shown as selected until a caller sets another position.
     */
    private int selectedPositionItem;
    private int widthScreen;
    private int widthImage;

    public AdapterGaleryMiniatureGrid(Context context, int resource, ArrayList<ItemGalery> objects) {
        super(context, resource, objects);
        this.context = context;
        this.items = objects;
        inflater = LayoutInflater.from(context);
        this.widthScreen = ManagerApplication.getInstance().getSharedManager().getValueInteger("screen_width");
        // Gives a quarter of the stored width minus 20: a width of 1080 gives 1080/4-20 = 250.
        this.widthImage=this.widthScreen/4-20;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        ItemGalery item = items.get(position);
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_galery_miniature, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches set the visibility, so a recycled view never keeps the overlay of the row
        // it showed before.
        if (getSelectedPositionItem() == position) {
            viewHolder.viewSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.viewSelected.setVisibility(View.GONE);
        }

        // The placeholder also serves as the error image, and the callback does nothing, so a
        // failed load just leaves the placeholder in place.
        Picasso.with(context).load(item.getUrlSmallPhoto()).placeholder(R.drawable.placeholder_galery_mini).error(R.drawable.placeholder_galery_mini).into(viewHolder.imagePreview, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });

        if (item.getTypeItem() == ItemGalery.TYPE_PHOTO) {
            viewHolder.viewType.setVisibility(View.GONE);
        } else if (item.getTypeItem() == ItemGalery.TYPE_VIDEO) {
            viewHolder.viewType.setVisibility(View.VISIBLE);
            // Each badged type sets its own icon, so a recycled view never keeps the other one.
            // Types other than 0 to 2 leave the badge as it was.
            viewHolder.imgType.setImageResource(R.drawable.ic_video_galery);
        } else if (item.getTypeItem() == ItemGalery.TYPE_3D) {
            viewHolder.viewType.setVisibility(View.VISIBLE);
            viewHolder.imgType.setImageResource(R.drawable.ic_3d);
        }
        return view;
    }

    public class ViewHolder {
        private ImageView imagePreview;
        private View viewSelected;
        private View viewType;
        private ImageView imgType;
        long idCell;

        public ViewHolder(View v) {
            imagePreview = (ImageView) v.findViewById(R.id.search_item_image_preview);
            // Replaces the layout's params with a widthImage square; this runs once per inflated
            // view, and recycled views keep that size.
            imagePreview.setLayoutParams(new RelativeLayout.LayoutParams(widthImage,widthImage));
            viewSelected = v.findViewById(R.id.view_selected);
            viewType = v.findViewById(R.id.view_type);
            imgType = (ImageView) v.findViewById(R.id.img_type);
        }


        public long getIdCell() {
            return idCell;
        }

        public void setIdCell(long idCell) {
            this.idCell = idCell;
        }
    }

    public int getSelectedPositionItem() {
        return selectedPositionItem;
    }

    public void setSelectedPositionItem(int selectedPositionItem) {
        this.selectedPositionItem = selectedPositionItem;
    }

}
