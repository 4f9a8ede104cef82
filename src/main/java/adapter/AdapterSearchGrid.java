/*
 * Fills a grid of SearchItem cells, each with a square preview picture, a title and a price. The
 * picture's side is half the stored screen width minus 20 px. When a delete listener is given,
 * each cell shows a remove button that carries the cell's position as its tag. Pictures load
 * through Picasso, which is capped to a fixed square size.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerApplication;

import utils.BitmapTransformResizeOutOfMemory;
import utils.SearchItem;

/**
 * Adapter for searchItems extending from ArrayAdapter
 */

public class AdapterSearchGrid extends ArrayAdapter<SearchItem> {

    private Context context;
    private List<SearchItem> items;
    private View.OnClickListener onClickDelete;
    private LayoutInflater inflater;
    /**
     * Read from shared settings under "screen_width" when the adapter is built; it does not follow
     * later changes.
     */
    private int widthScreen;
    private int widthImage;



    private int size;

    public AdapterSearchGrid(Context context, int textViewResourceId, ArrayList<SearchItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        items = objects;
        inflater = LayoutInflater.from(context);
        widthScreen = ManagerApplication.getInstance().getSharedManager().getValueInteger("screen_width");
        // E.g. a width of 1080 gives a picture side of 1080 / 2 - 20 = 520.
        widthImage = widthScreen / 2 - 20;
        onClickDelete = null;

        // side of a square with the area of 320x480
        size = (int) Math.ceil(Math.sqrt(153600.0));
    }

    /**
     * Same setup as the other constructor, but it keeps a delete listener, which turns on the
     * remove button in every cell.
     */
    public AdapterSearchGrid(Context context, int textViewResourceId, ArrayList<SearchItem> objects, View.OnClickListener onClickDelete) {
        super(context, textViewResourceId, objects);
        this.context = context;
        items = objects;
        inflater = LayoutInflater.from(context);
        widthScreen = ManagerApplication.getInstance().getSharedManager().getValueInteger("screen_width");

        widthImage = widthScreen / 2 - 20;
        this.onClickDelete = onClickDelete;

        // ceil(sqrt(153600)) = ceil(391.92) = 392, so pictures are resized to fit within 392×392.
        size = (int) Math.ceil( Math.sqrt(153600.0));
    }

    /**
     * Appends to the same list given to the constructor and does not notify, so the grid changes
     * only once the caller notifies the adapter.
     */
    public void addMoreItems(List<SearchItem> moreItems) {
        if (items != null) {
            items.addAll(items.size(), moreItems);
        }
    }



    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchItem item = items.get(position);
        ViewHolder holder;
        View view;
        if (convertView == null) {
            // Inflated without a parent, so the ViewHolder sets the picture's size itself.
            view = inflater.inflate(R.layout.item_search, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }


        if (onClickDelete != null) {
            holder.btnDelete.setVisibility(View.VISIBLE);
            // The position is stored on the button at each bind, so a recycled cell reports its
            // current position to the delete listener.
            holder.btnDelete.setTag(position);
        }



        if (!TextUtils.isEmpty(item.getPictureURL())) {
            // Cancels a load still pending from the cell's previous item before loading the new
            // URL.
            Picasso.with(context).cancelRequest(holder.imagePreview);
            Picasso.with(context)
                    .load(item.getPictureURL())
                    .transform(new BitmapTransformResizeOutOfMemory(320 , 480))
                    .resize(size, size)


                    .centerInside()
                    .placeholder(R.drawable.placeholder_ad)
                    .error(R.drawable.placeholder_ad)
                    .into(holder.imagePreview);
        } else {
            holder.imagePreview.setImageResource(R.drawable.placeholder_ad);
        }
        // Keeps the bound item on the holder, which is the view's tag, so it can be read back
        // through getSearchItem.
        holder.setSearchItem(item);
        holder.textViewTitle.setText(item.getTitle());
        holder.textViewPrice.setText(item.getPrice());
        return view;
    }

    public class ViewHolder {
        SearchItem searchItem;

        ImageView imagePreview;
        TextView textViewTitle;
        TextView textViewPrice;
        View btnDelete;

        public SearchItem getSearchItem() {
            return searchItem;
        }

        public void setSearchItem(SearchItem searchItem) {
            this.searchItem = searchItem;
        }

        public ViewHolder(View view) {
            imagePreview = (ImageView) view.findViewById(R.id.search_item_image_preview);
            textViewTitle = (TextView) view.findViewById(R.id.search_item_title);
            textViewPrice = (TextView) view.findViewById(R.id.search_item_price);
            // Makes the picture a widthImage-sided square in every new cell.
            imagePreview.setLayoutParams(new LinearLayout.LayoutParams(widthImage, widthImage));
            btnDelete = view.findViewById(R.id.search_item_remove);


            if (onClickDelete != null) {
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(onClickDelete);
            }



        }
    }
}
