/*
 * Shows a filter row with a title and the name of the chosen region, picked from a list of names
 * with a parallel list of ids. A click opens FragmentDialogRegionItem with the names and hands
 * this view to the dialog, which reports the choice through onDialogClick. That method maps the
 * position to an id, and setCurrentItemId shows the matching name. items and itemsId must be the
 * same length and in the same order.
 */
package ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import fragments.FragmentDialogRegionItem;

import java.util.ArrayList;

/**
 * Item фильтра для установки региона.
 */
public class ItemFilterRegion extends LinearLayout {

    private Context context;
    private String title;
    private ArrayList<String> items;
    private ArrayList<String> itemsId;
    private long currentItemId;
    private FragmentDialogRegionItem dialogFragment;

    public ItemFilterRegion(Context context) {
        super(context);
    }

    /**
     * The title also serves as the view's tag and fills both labels until a region is chosen.
     */
    public ItemFilterRegion(Context context, String title, ArrayList<String> items, ArrayList<String> itemsId) {
        super(context);

        this.context = context;
        this.items = items;
        this.itemsId = itemsId;
        this.title = title;
        this.setTag(title);

        addView(LayoutInflater.from(context).inflate(R.layout.item_newad, null));
        ((TextView) findViewById(R.id.newad_title)).setText(title);
        ((TextView) findViewById(R.id.newad_title_select)).setText(title);
        findViewById(R.id.newad_title).setVisibility(VISIBLE);

        updateOnClickListener(this.items);
    }

    /**
     * Показывает фрагмент диалога.
     */
    public void showDialogFragment() {
        this.dialogFragment = FragmentDialogRegionItem.newInstance(title, items, false);
        dialogFragment.setItemFilterRegion(this);
        // The context must be an AppCompatActivity; the title is also used as the fragment tag.
        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), title);
    }

    /**
     * Добавляет обработчик нажатия на Item.
     */
    private void updateOnClickListener(final ArrayList<String> items) {
        // The listener captures the list passed in, so setItems registers a new one; with a null
        // list a click does nothing.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (items != null) {
                    showDialogFragment();
                }
            }
        });
    }

    /**
     * Обновляет view из списка Item.
     */
    private void updateView() {
        // The last matching id wins; when no id matches, the labels stay as they are.
        int index = -1;
        for (int i = 0; i < itemsId.size(); i++) {
            if (itemsId.get(i).equals("" + currentItemId)) {
                index = i;
            }
        }

        if (index > -1) {
            ((TextView) findViewById(R.id.newad_title)).setText(title);
            ((TextView) findViewById(R.id.newad_title_select)).setText(items.get(index));
        }
    }

    /**
     * Вызывается при нажатии на Item диалога.
     */
    public void onDialogClick(String value, int which) {
        // which indexes itemsId; e.g. position 2 with id "15" sets 15 and shows the name at
        // position 2.
        long id = Long.parseLong(itemsId.get(which));
        setCurrentItemId(id);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items, ArrayList<String> itemsId) {
        this.items = items;
        this.itemsId = itemsId;
        updateOnClickListener(items);
    }

    public long getCurrentItemId() {
        return currentItemId;
    }

    /**
     * Refreshes the labels immediately, so the row always shows the name for the new id when it is
     * in the list.
     */
    public void setCurrentItemId(long currentItemId) {
        this.currentItemId = currentItemId;
        updateView();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
