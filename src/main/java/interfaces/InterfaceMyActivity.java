package interfaces;

import android.view.View;

/*
    Интерфейс с общими для всех Activity методами
 */

public interface InterfaceMyActivity {
    /**
     * Shared back-button handler every activity implementing this must provide.
     */
    void onClickBack(View v);
}
