/*
 * Builds an add-form row that shows a title and, when clicked, opens a FragmentDialogNewAd listing
 * string items. The title appears either in the lower select label or, once updateViewWithTitles
 * shows it, in the upper label. Required fields get a trailing "*". setItems replaces the list and
 * rebinds the click handler. getAdatr, getValue and getBodyResponse all return null.
 */
package ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import fragments.FragmentDialogNewAd;

import interfaces.InterfaceItemNewAd;

import java.util.ArrayList;

import model.Adatr;

public class ItemNewAd extends RelativeLayout implements InterfaceItemNewAd{

    private String title;
    private FragmentDialogNewAd dialogFragment;

    private ArrayList<String> items;
    private ArrayList<String> itemsId;

    private Context context;

    /**
     * Only stored and returned through its getter and setter.
     */
    private long currentItemId;

    private String tag;
    private boolean required;


    public ItemNewAd(Context context) {
        super(context);
    }

    public ItemNewAd(Context context, String title, ArrayList<String> items, String tag) {
        super(context);
        this.context = context;

        this.items = items;
        this.title = title;
        this.tag = tag;

        // The row is tagged with the same tag given to the dialog, so callers can find it by that
        // tag.
        setTag(tag);

        View v = LayoutInflater.from(context).inflate(R.layout.item_newad, null);
        addView(v);


        ((TextView) findViewById(R.id.newad_title)).setText(title);
        ((TextView) findViewById(R.id.newad_title_select)).setText(title);

        // Starts with the upper label hidden; the lower label carries the title instead.
        findViewById(R.id.newad_title).setVisibility(View.GONE);

        updateOnClickListener(this.items);
    }


    public void showDialogFragment() {

        dialogFragment = FragmentDialogNewAd.newInstance(title, items, true, tag);
        // The context must be an AppCompatActivity to reach its fragment manager; the title
        // doubles as the fragment tag.
        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), title);
    }

    /**
     * The listener captures the list passed in, so a null list makes clicks do nothing until
     * setItems binds a non-null one.
     */
    private void updateOnClickListener(final ArrayList<String> items) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (items != null) {
                    showDialogFragment();
                }
            }
        });
    }


    @Override
    public void updateViewWithRequired(boolean required) {
        this.required = required;
        // The lower label gets the asterisk only while the upper label is hidden, so the asterisk
        // appears once.
        boolean check = findViewById(R.id.newad_title).getVisibility() == View.VISIBLE;
        ((TextView) findViewById(R.id.newad_title)).setText(title + (required ? "*" : ""));
        if (!check) {
            ((TextView) findViewById(R.id.newad_title_select)).setText(title + (required ? "*" : ""));
        }
    }

    @Override
    public void updateViewWithTitles(String title, boolean require) {
        // The lower label shows "*" only when the upper label is hidden and the row is required:
        // require false and required true gives "Title*".
        findViewById(R.id.newad_title).setVisibility(require ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.newad_title_select)).setText(title + (!require & required ? "*" : ""));
    }

    @Override
    public Adatr getAdatr() {
        return null;
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public boolean isRequired() {
        return required;
    }


    public String getBodyResponse() {
        return null;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    /**
     * Rebinding is needed because the click listener holds the old list.
     */
    public void setItems(ArrayList<String> items, ArrayList<String> itemsId) {
        this.items = items;
        this.itemsId = itemsId;

        updateOnClickListener(items);
    }

    public long getCurrentItemId() {
        return currentItemId;
    }

    public void setCurrentItemId(long currentItemId) {
        this.currentItemId = currentItemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setRequired(boolean required) {
        this.required = required;
    }
}
