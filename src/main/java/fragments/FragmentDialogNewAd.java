/*
 * Shows a themed list dialog built from its arguments and reports the choice to the host activity
 * under a tag. A tapped item goes to InterfaceDialogClick with its position, the optional clear
 * button goes to InterfaceDialogClear, and cancel closes the dialog. The host must implement
 * whichever interface the user's action reaches.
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

import interfaces.InterfaceDialogClear;
import interfaces.InterfaceDialogClick;

import java.util.ArrayList;

public class FragmentDialogNewAd extends DialogFragment implements DialogInterface.OnClickListener {

    final String TAG = "FragmentDialogNewAd";
    private String title, tag;
    private ArrayList<String> list;
    private boolean useNeutral;


    public FragmentDialogNewAd() {}


    /**
     * Values travel in the arguments bundle, so the fragment can be recreated with its empty
     * constructor and read them back in onCreateDialog.
     */
    public static FragmentDialogNewAd newInstance(String title, ArrayList<String> list, boolean useNeutral, String tag) {

        FragmentDialogNewAd frag = new FragmentDialogNewAd();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArrayList("list",list);
        args.putBoolean("useNeutral",useNeutral);

        // A null tag falls back to the title, so callers can tell dialogs apart by title alone.
        if (tag == null) args.putString("tag",title); else args.putString("tag",tag);

        frag.setArguments(args);

        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.title = getArguments().getString("title");
        this.list = getArguments().getStringArrayList("list");
        this.useNeutral = getArguments().getBoolean("useNeutral");
        this.tag = getArguments().getString("tag");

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

        // Item positions are zero or more, while the button constants are negative, so the last
        // branch receives only list taps.
        if (which == Dialog.BUTTON_NEUTRAL) {

            ((InterfaceDialogClear)getActivity()).onDialogClear(tag);

        } else if (which == Dialog.BUTTON_NEGATIVE) {

            onCancel(dialog);

        } else {

            ((InterfaceDialogClick)getActivity()).onDialogClick(tag,which);

        }
    }
}
