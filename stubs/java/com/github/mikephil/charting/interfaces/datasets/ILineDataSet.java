// Stand-in for MPAndroidChart (not served here): only what is needed to read
// a data set back. Not the real library.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();
}
