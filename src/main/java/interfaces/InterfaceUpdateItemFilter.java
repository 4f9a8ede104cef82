package interfaces;

import java.util.ArrayList;

import model.Option;

public interface InterfaceUpdateItemFilter {
    /**
     * Refreshes the single-choice filter items of the given name with new options.
     */
    void updateSingle(ArrayList<Option> list, String name, boolean isDeleteFromShared);
}
