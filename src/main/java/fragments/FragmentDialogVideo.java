/*
 * Dialog fragment that asks for a video link. The text field is prefilled from an optional url
 * argument, and the add button hides the soft keyboard and hands the entered text to the host
 * ActivityNewAd through onDialogAddVideo. The host must be an ActivityNewAd, or the cast in
 * onClick throws.
 */
package fragments;

import activity.ActivityNewAd;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mifors.akano.R;

public class FragmentDialogVideo extends DialogFragment implements View.OnClickListener {

    final String TAG = "FragmentDialogVideo";

    private TextInputEditText urlEditText;


    public FragmentDialogVideo() {}


    public static FragmentDialogVideo newInstance(String url) {

        FragmentDialogVideo frag = new FragmentDialogVideo();

        Bundle args = new Bundle();

        // An empty or null url is not stored, so getString later returns null and the field starts
        // blank.
        if (!TextUtils.isEmpty(url)) args.putString("url",url);

        frag.setArguments(args);

        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sets the dialog title; this relies on the fragment being shown as a dialog, so that
        // getDialog returns one.
        getDialog().setTitle(R.string.newad_addmedia_video_title);

        View v = inflater.inflate(R.layout.fragment_dialog_video, null);
        v.findViewById(R.id.btn_add_video).setOnClickListener(this);
        
        TextInputLayout textInputLayout = (TextInputLayout) v.findViewById(R.id.input_url_layout);
        textInputLayout.setHintAnimationEnabled(false);
        urlEditText = (TextInputEditText) v.findViewById(R.id.input_url);

        String url = getArguments().getString("url");
        if (!TextUtils.isEmpty(url)) urlEditText.setText(url);

        return v;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_add_video:

                //hide keyboard
                hideKeyboard();

                // The text is passed as typed and may be empty; this method does not dismiss the
                // dialog.
                String url = urlEditText.getText().toString();
                ((ActivityNewAd) getActivity()).onDialogAddVideo(url);

                break;
        }
    }

    private void hideKeyboard() {
        EditText editText = (EditText) getView().findViewById(R.id.input_url);
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user had explicitly shown it.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
