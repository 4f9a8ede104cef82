/*
 * Lets category screens switch fragments, optionally adding to the back stack with a Category and
 * grid state, and read or set the current category id.
 */
package interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fragments.FragmentSearch;

import model.Category;

public interface InterfaceSelectCategory {
    void changeFragment(@NonNull String tag, @NonNull boolean addToBackStack, @Nullable Category category, @Nullable FragmentSearch.StatusGrid state);
    void setCurrentCategoryId(Long id);
    String getTag();
    Long getCurrentCategoryId();
}
