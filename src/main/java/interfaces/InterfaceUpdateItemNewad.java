/*
 * Declares one callback that refills a LinearLayout container with a list of strings under a
 * title.
 */
package interfaces;

import android.widget.LinearLayout;

import java.util.ArrayList;

public interface InterfaceUpdateItemNewad {

    void updateSingle(LinearLayout container, ArrayList<String> list, String title);
}
