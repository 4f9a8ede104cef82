/*
 * Lets new-ad form items update their required state and title, and return their value, their
 * Adatr and their request body text.
 */
package interfaces;

import model.Adatr;

public interface InterfaceItemNewAd {
    void updateViewWithRequired(boolean required);
    void updateViewWithTitles(String name, boolean required);
    boolean isRequired();
    String getValue();

    Adatr getAdatr();
    String getBodyResponse();
}
