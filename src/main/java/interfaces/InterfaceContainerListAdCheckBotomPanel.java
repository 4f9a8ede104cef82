/*
 * Declares four argument-less, no-result callbacks for the state of the bottom panel buttons.
 */
package interfaces;

public interface InterfaceContainerListAdCheckBotomPanel {
    void checkButtons();
    void checkBtnPublicate();
    void checkBtnEdit();
    void checkBtnDelete();
}
