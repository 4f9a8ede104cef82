/*
 * Declares four click handlers, one for each share button, each taking the clicked View.
 */
package interfaces;

import android.view.View;

public interface InterfacePanelShare {
    void onClickVK(View v);
    void onClickOdnoklasniki(View v);
    void onClickFacebook(View v);
    void onClickTwitter(View v);
}
