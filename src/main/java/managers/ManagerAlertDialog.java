package managers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.mifors.akano.R;

/**
 * Модуль работы с диалоговыми окнами.
 * Every dialog is built with the AppCompatAlertDialogStyle theme, so it can be shown from any
 * activity context, AppCompat or not.
 */
public class ManagerAlertDialog {

    // Сообщение с кнопкой OK
    public static void showDialog(Context context, int messageResource) {
        showDialog(context, context.getString(messageResource));
    }

    // Сообщение с кнопкой OK
    public static void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // Сообщение с кнопкой OK и своим слушателем
    public static void showDialog(Context context, int messageResource, DialogInterface.OnClickListener onClickOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(messageResource);
        builder.setPositiveButton(R.string.ok, onClickOk);
        // Only the button can close it, so the listener always runs.
        builder.setCancelable(false);
        builder.create().show();
    }

    // Сообщение с двумя кнопками
    public static void showDialog(Context context, int messageResource, int positiveResource, int negativeResource,
                                  DialogInterface.OnClickListener onClickPositive,
                                  DialogInterface.OnClickListener onClickNegative) {
        showDialog(context, context.getString(messageResource), positiveResource, negativeResource, onClickPositive, onClickNegative);
    }

    // Сообщение с двумя кнопками
    public static void showDialog(Context context, String message, int positiveResource, int negativeResource,
                                  DialogInterface.OnClickListener onClickPositive,
                                  DialogInterface.OnClickListener onClickNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(positiveResource, onClickPositive);
        builder.setNegativeButton(negativeResource, onClickNegative);
        // The dialog closes only through one of the two buttons, so one listener always runs.
        builder.setCancelable(false);
        builder.create().show();
    }

    // Заголовок, две кнопки выбора и кнопка отмены
    public static void showDialog(Context context, int titleResource, int firstResource, int secondResource, int cancelResource,
                                  DialogInterface.OnClickListener onClickFirst,
                                  DialogInterface.OnClickListener onClickSecond,
                                  boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(titleResource);
        builder.setPositiveButton(firstResource, onClickFirst);
        builder.setNegativeButton(secondResource, onClickSecond);
        builder.setNeutralButton(cancelResource, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(isCancelable);
        builder.create().show();
    }
}
