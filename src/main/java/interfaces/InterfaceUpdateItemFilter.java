package interfaces;

import java.util.ArrayList;

import model.Option;

public interface InterfaceUpdateItemFilter {
    /**
     * Refreshes a single-choice filter item with new options and a title.
     */
    void updateSingle(ArrayList<Option> list, String title, boolean allFiltersInline);
}
