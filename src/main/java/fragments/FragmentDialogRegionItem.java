/*
 * Shows the same kind of themed list dialog as a region picker and passes a tapped item's
 * position, together with the dialog title, to an ItemFilterRegion rather than to the activity.
 * Cancel closes the dialog, and the optional clear button has no effect. The target item is either
 * handed in through setItemFilterRegion before the dialog is shown or looked up among the
 * activity's views once the dialog is built.
 */
package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.mifors.akano.R;

import java.util.ArrayList;

import ui.ItemFilterRegion;

public class FragmentDialogRegionItem extends DialogFragment implements DialogInterface.OnClickListener {

    final String TAG = "FragmentDialogRegionItem";
    private DialogInterface.OnClickListener clickListener;
    private String title;
    private ArrayList<String> list;
    private boolean useNeutral;
    /**
     * Set by setItemFilterRegion; after the dialog is recreated it is found again in the activity by
     * its tag, the title.
     */
    private ItemFilterRegion itemFilterRegion;


    public FragmentDialogRegionItem() {}


    /**
     * No target item is stored in the arguments; only the title, the list and the clear-button
     * flag survive recreation.
     */
    public static FragmentDialogRegionItem newInstance(String title, ArrayList<String> list, boolean useNeutral) {

        FragmentDialogRegionItem frag = new FragmentDialogRegionItem();

        Bundle args = new Bundle();

        args.putString("title", title);
        args.putStringArrayList("list",list);
        args.putBoolean("useNeutral",useNeutral);

        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.title = getArguments().getString("title");
        this.list = getArguments().getStringArrayList("list");
        this.useNeutral = getArguments().getBoolean("useNeutral");
        // findViewWithTag returns the first view in the window whose tag equals the title, so
        // region items need distinct titles for the right one to be found.
        if (itemFilterRegion == null)
            itemFilterRegion = (ItemFilterRegion) getActivity().getWindow().getDecorView().findViewWithTag(title);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),R.layout.item_material,list);
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(title)
                .setNegativeButton(R.string.title_cancel,this);

        // The clear button appears only when useNeutral is true.
        if (useNeutral) builder.setNeutralButton(R.string.title_clear,this);

        builder.setAdapter(adapter,this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (which == Dialog.BUTTON_NEUTRAL) {

            // the neutral button does nothing here

        } else if (which == Dialog.BUTTON_NEGATIVE) {

            onCancel(dialog);

        } else {

            // The title is passed along so the item can tell which dialog answered; which is the
            // zero-based position in list.
            itemFilterRegion.onDialogClick(title,which);
        }
    }

    public ItemFilterRegion getItemFilterRegion() {
        return itemFilterRegion;
    }

    public void setItemFilterRegion(ItemFilterRegion itemFilterRegion) {
        this.itemFilterRegion = itemFilterRegion;
    }
}
