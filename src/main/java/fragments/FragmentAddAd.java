/*
 * An empty fragment whose only member is its tag constant.
 */
package fragments;

import android.support.v4.app.Fragment;

public class FragmentAddAd extends Fragment {

    public static final String TAG = "AddAd";

}
