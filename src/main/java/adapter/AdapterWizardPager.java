/*
 * Pages through views already present in the activity's layout. Each page is looked up by the view
 * id at its position and returned without being added to the pager. Titles come from string
 * resource ids at the same positions.
 */
package adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class AdapterWizardPager extends PagerAdapter {
    private Integer[] arrTitles;
    private Integer[] arrContainers;
    private Activity activity;

    public AdapterWizardPager(Activity activity, Integer[] arrTitles, Integer[] arrContainers) {
        this.arrTitles = arrTitles;
        this.arrContainers = arrContainers;
        this.activity = activity;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // The found view is returned as it is and is not added to collection.
        return activity.findViewById(arrContainers[position]);
    }

    @Override
    public int getCount() {
        // The page count comes from the container ids, so arrTitles needs at least as many entries
        // for getPageTitle.
        return arrContainers.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(arrTitles[position]);
    }

    /**
     * Empty, so pages are never removed from the layout.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }
}
