/*
 * Screen with login and register buttons. Both buttons call the host ActivityMain's
 * openActivityLogin with its fragmentLoginNeed value, passing the flag false for login and true
 * for register.
 */
package fragments;

import activity.ActivityMain;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mifors.akano.R;

public class FragmentNotLogged extends Fragment implements View.OnClickListener {

    public static final String TAG = "NotLogged";

    private View btnLogin, btnRegister;
    private LayoutInflater inflater;

    private String tag;
    private ActivityMain listener;


    public FragmentNotLogged() {}


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be ActivityMain; otherwise the cast throws ClassCastException.
        listener = (ActivityMain) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.not_logged, container, false);
        this.inflater = inflater;

        btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        btnRegister = view.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        // The clicked view is matched by reference against the buttons stored in onCreateView.
        if (view == btnLogin) {

            listener.openActivityLogin(listener.fragmentLoginNeed,false);

        } else if (view == btnRegister) {

            listener.openActivityLogin(listener.fragmentLoginNeed,true);

        }
    }
}
