/*
 * Keeps at most one progress dialog in a static field and lets any code show, retitle or close it.
 */
package managers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Модуль работы со всплывающим окном ожидания
 */
public class ManagerProgressDialog {
    private static ProgressDialog progressDialog;

    // Показать окно загрузки
    public static void showProgressBar(Context context, int titleResource, boolean isCancelable) {
        // Closes the previous dialog first, so a second call replaces it.
        if (progressDialog != null) progressDialog.dismiss();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(titleResource));
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }

    // Сменить значение окна загрузки
    public static void changeTitle(int resId) {
        // Does nothing when no dialog has been shown.
        if (progressDialog != null)
            progressDialog.setMessage(ManagerApplication.getInstance().getApplicationContext().getString(resId));
    }

    // Сменить значение окна загрузки
    public static void changeTitle(String title) {
        if (progressDialog != null)
            progressDialog.setMessage(title);
    }

    // Закрыть окно загрузки
    public static void dismiss() {
        if (progressDialog != null) {
            // Exceptions from dismiss are swallowed, so closing a dialog whose window is gone does
            // not crash.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
            } catch (Exception e) { }
        }
    }

    // Проверяет запущен ли диалог
    public static boolean isRun() {
        // Checks only that a dialog was created; dismiss keeps the reference.
        return (progressDialog != null);
    }
}
