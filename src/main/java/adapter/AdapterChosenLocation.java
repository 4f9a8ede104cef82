/*
 * Shows the chosen locations in a RecyclerView and controls what may be added to them. addLocation
 * skips a location whose server id is already listed. Once ten are held, it shows a dialog instead
 * of adding, and that dialog needs the context captured when the adapter is attached. Choosing
 * clear all empties the list and asks the hosting ActivityLocationSuggestion to refill it, with
 * the limit lifted meanwhile through the shared ignoreLimit flag.
 */
package adapter;

import activity.ActivityLocationSuggestion;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mifors.akano.R;

import java.util.ArrayList;
import java.util.List;

import managers.ManagerAlertDialog;

import model.Contur;

public class AdapterChosenLocation extends RecyclerView.Adapter<AdapterChosenLocation.ChoosenLocationViewHolder> {

    private List<Contur> list;
    private static final String REMOVE_ALL = "Сбросить все";
    Context context;

    public AdapterChosenLocation() {
        list = new ArrayList<>();
    }

    /**
     * Keeps the caller's list itself, so items added or removed here also show in that list.
     */
    public AdapterChosenLocation(List<Contur> list) {
        this.list = list;
    }

    public class ChoosenLocationViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        ImageView btn_delete;

        public ChoosenLocationViewHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.choosen_location_title);
            btn_delete = v.findViewById(R.id.btn_choosen_location_delete);
        }
    }


    @Override
    public ChoosenLocationViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosenlocation, parent, false);
        return new ChoosenLocationViewHolder(itemView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Captured here because addLocation needs a context for its dialog; before attachment it
        // is null.
        context = recyclerView.getContext();
    }

    @Override
    public void onBindViewHolder(ChoosenLocationViewHolder holder, int position) {
        if (list != null && list.size() >= position) {
            holder.tv_title.setText(list.get(position).getTitle());
        }
    }

    private DialogInterface.OnClickListener clearAll = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The limit check in addLocation is skipped only while the activity refills the cleared
            // list below.
            ignoreLimit = true;
            list.clear();
            if (context instanceof ActivityLocationSuggestion) {
                ((ActivityLocationSuggestion) context).updateDefaultLocation();
                ((ActivityLocationSuggestion) context).addCurrentLocation();
            }
            ignoreLimit = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Has no action of its own, so choosing it leaves the list as it is.
     */
    private DialogInterface.OnClickListener accept = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    };
    boolean ignoreLimit = false;

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void addLocation(Contur location) {
        // Adding is allowed while at most nine items are held, so the list tops out at ten: with 9
        // held the tenth is added, and with 10 held the dialog appears instead. The duplicate
        // check below still runs while the limit is lifted.
        if (list.size() <= 9 || ignoreLimit) {
            boolean isAdd = true;
            for (Contur c : list) {
                if (c.getServerId() == location.getServerId()) {
                    isAdd = false;
                    break;
                }
            }
            if (isAdd) {
                list.add(location);
            }
        } else {
            ManagerAlertDialog.showDialog(context, context.getString(R.string.to_many_location), R.string.btn_accept, R.string.btn_clear_all, accept, clearAll);
        }
        // Runs on every path, including a duplicate that was skipped and the dialog case.
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Contur> getItems() {
        return list;
    }

    public void deleteItem(int i) {
        // Takes an adapter position; an index outside the list throws IndexOutOfBoundsException.
        list.remove(i);
        notifyDataSetChanged();
    }

    public void addManyLocations(List<Contur> locationsList){
        // Adds every given location without the duplicate check or the ten-item limit that
        // addLocation applies.
        list.addAll(locationsList);
        notifyDataSetChanged();
    }
}
