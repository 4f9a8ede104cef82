/*
 * Declares a single callback that receives the dialog's tag and the index of the clicked choice.
 */
package interfaces;

public interface InterfaceDialogClick {
    void onDialogClick(String tag, int which);
}
