/*
 * Builds an add-form row for one Adatr attribute whose choices are the titles of the AdValue's
 * options; clicking opens a FragmentDialogNewAd listing them. The chosen Option is set from
 * outside through setCurrentOption. getValue and getBodyResponse read it, the latter producing a
 * body part keyed "adatr_<serverId>". An asterisk follows adatr.isReqAtr() in the labels.
 */
package ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;

import fragments.FragmentDialogNewAd;

import http.ParamsHttp;

import interfaces.InterfaceItemNewAd;

import java.util.ArrayList;

import model.AdValue;
import model.Adatr;
import model.Option;

public class ItemNewAdAttr extends RelativeLayout implements InterfaceItemNewAd {

    private String title;

    private ArrayList<String> items;

    private Context context;

    /**
     * Set by callers through setCurrentOption; null means nothing has been chosen yet.
     */
    private Option currentOption;

    private Adatr adatr;
    private AdValue adValue;

    /**
     * Holds the AdValue's own list, not a copy, when one exists.
     */
    private ArrayList<Option> listOptions;



    private String dependent;


    public ItemNewAdAttr(Context context) {
        super(context);
    }

    public ItemNewAdAttr(Context context, Adatr adatr, AdValue adValue) {
        super(context);
        this.context = context;

        this.adatr = adatr;
        this.adValue = adValue;

        // The edit title serves as view tag, dialog title and fragment tag.
        title = adValue.getEdit().getTitle();


        setTag(title);

        View v = LayoutInflater.from(context).inflate(R.layout.item_newad, null);
        addView(v);

        findViewById(R.id.newad_title).setVisibility(View.GONE);

        initData();

        updateOnClickListener(items);
    }


    /**
     * Both labels use the attribute title, with "*" when the attribute is required.
     */
    private void initData() {
        ((TextView) findViewById(R.id.newad_title)).setText(adatr.getTitle() + (adatr.isReqAtr() ? "*" : ""));
        ((TextView) findViewById(R.id.newad_title_select)).setText(adatr.getTitle() + (adatr.isReqAtr() ? "*" : ""));

        if (adValue.getOption() != null) {
            listOptions = adValue.getOption().getListOptions();
        } else {
            listOptions = new ArrayList<>();
        }

        updateData(listOptions);
    }


    /**
     * A null list rebuilds from the AdValue through initData; otherwise each option's title
     * becomes a dialog item, in the same order.
     */
    public void updateData(ArrayList<Option> list) {
        listOptions = list;
        if (listOptions == null) {
            initData();
        } else {

            ArrayList<String> listOptionsTitle = new ArrayList<>();
            for(Option option: listOptions) {
                listOptionsTitle.add(option.getTitle());
            }

            items = listOptionsTitle;
            // Rebinding is needed because the click listener captures the list it was given.
            updateOnClickListener(items);
        }
    }


    public void showDialogFragment() {
        // Unlike ItemNewAd, no tag is passed to the dialog.
        FragmentDialogNewAd dialogFragment = FragmentDialogNewAd.newInstance(title, items, true, null);
        dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), title);
    }


    /**
     * The asterisk follows adatr.isReqAtr(); the required argument does not affect the labels.
     */
    public void updateViewWithRequired(boolean required) {
        ((TextView) findViewById(R.id.newad_title)).setText(title + (adatr.isReqAtr() ? "*" : ""));
        ((TextView) findViewById(R.id.newad_title_select)).setText(title + (adatr.isReqAtr() ? "*" : ""));
    }

    @Override
    public void updateViewWithTitles(String title, boolean isSubItem) {
        // With isSubItem true the upper label shows and the lower label drops the asterisk.
        findViewById(R.id.newad_title).setVisibility(isSubItem ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.newad_title_select)).setText(title + (!isSubItem & adatr.isReqAtr() ? "*" : ""));
    }

    public String getBodyResponse() {


        // No choice gives "", a chosen option with an empty title gives null, and otherwise e.g.
        // server id 9 and value "3" gives the body part for adatr_9=3.
        if (currentOption == null) {
            return "";
        } else {
            String key = "adatr_" + adatr.getServerId();
            return (!TextUtils.isEmpty(currentOption.getTitle()) ?
                    ParamsHttp.generateResponseBodyPart(key, currentOption.getValue())
                    : null);
        }
    }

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

    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;

        updateOnClickListener(items);
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Option getCurrentOption() {
        return currentOption;
    }

    public void setCurrentOption(Option currentOption) {
        this.currentOption = currentOption;
    }

    public ArrayList<Option> getListOptions() {
        return listOptions;
    }

    public void setListOptions(ArrayList<Option> listOptions) {
        this.listOptions = listOptions;
    }

    public AdValue getAdValue() {
        return adValue;
    }

    public void setAdValue(AdValue adValue) {
        this.adValue = adValue;
    }

    public String getDependent() {
        return dependent;
    }

    public void setDependent(String dependent) {
        this.dependent = dependent;
    }


    @Override
    public Adatr getAdatr() {
        return adatr;
    }

    @Override
    public String getValue() {
        // Null until an option has been chosen.
        return (currentOption != null ? currentOption.getValue() : null);
    }

    @Override
    public boolean isRequired() {
        return adatr.isReqAtr();
    }
}
