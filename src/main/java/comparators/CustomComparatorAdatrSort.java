package comparators;

import java.util.Comparator;

import model.Adatr;

/**
 * Attributes by their sort value, ascending (the same order as ActivityFilter's inner class of
 * this name).
 */
public class CustomComparatorAdatrSort implements Comparator<Adatr> {

    @Override
    public int compare(Adatr adatr1, Adatr adatr2) {
        return Integer.compare(adatr1.getSort(), adatr2.getSort());
    }
}
