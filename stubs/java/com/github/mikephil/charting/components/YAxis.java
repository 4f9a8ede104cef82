// Stand-in for MPAndroidChart (not served here): holds the axis settings
// the callers make. Not the real library.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }
}
