/*
 * Declares a single callback that receives a title string when a clear action happens.
 */
package interfaces;

public interface InterfaceDialogClear {
    void onDialogClear(String title);
}
