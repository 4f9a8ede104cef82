/*
 * Robolectric tests for the signed-in user's lists: their own ads in ActivityMyListAd (active,
 * sold and drafts tabs), bookmarks and saved searches in ActivityMyBookmarks, and the Lists page
 * inside ActivityMain. Most tests first change the server's Store (favourites, subscriptions, ad
 * status), then call openFromDrawer, which signs in, launches ActivityMain, picks a drawer item
 * and builds the started activity from its intent. Rows are read from RecyclerViews after a forced
 * measure and layout, or from grid adapters, and results are checked on screen and in the Store.
 * pagesLanded is called before actions whose outcome a late page reply could overwrite.
 */
package mylists;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import activity.ActivityDescriptionAd;
import activity.ActivityMain;
import activity.ActivityMyBookmarks;
import activity.ActivityMyListAd;
import activity.ActivityNewAd;
import launcher.AppTestBase;
import launcher.Launcher;
import model.Ad;
import stubserver.Store;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: my ads (ActivityMyListAd), bookmarks and saved searches (ActivityMyBookmarks), the "Lists" page. */
public class MyListsTest extends AppTestBase {

    /**
     * Holds the launched ActivityMain; openFromDrawer assigns it, and
     * listsCellAndListsPageShowTheSameLists uses it directly.
     */
    private ActivityMain main;

    /** Signs in as user 1, starts the app and opens a drawer entry; returns the screen it starts. */
    private <T extends Activity> T openFromDrawer(int itemId, Class<T> cls) throws Exception {
        signIn("user@market.example", "secret");
        main = Launcher.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, since nothing draws frames in these tests and an animated
        // drawer would not move.
        drawer.openDrawer(GravityCompat.START, false);
        waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        NavigationView nav = main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        // the app closes the drawer with an animation, which nothing draws here: end it at once
        drawer.closeDrawer(GravityCompat.START, false);
        // The drawer item only queues an intent; the target screen is then built from that intent,
        // so its extras reach it as they would at runtime.
        Intent next = startedIntent(main, cls);
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    // region my ads

    private static RecyclerView list(Activity a, int containerId) {
        // Each tab's container has its own recycler with the same id, so the lookup is scoped to
        // the container.
        return a.findViewById(containerId).findViewById(R.id.recycler_items);
    }

    /** Server ids of the ads a list shows, row by row as bound. */
    private static List<Long> rows(Activity a, int containerId) {
        RecyclerView rv = list(a, containerId);
        // Without a measure and layout the RecyclerView binds no children and getChildCount is 0;
        // only rows that fit in 2000 px are bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            ids.add((Long) rv.getChildAt(i).findViewById(R.id.root_view).getTag());
        return ids;
    }

    private static View row(Activity a, int containerId, long serverId) {
        // Called only for its layout side effect, so the rows are bound before the search.
        rows(a, containerId);
        RecyclerView rv = list(a, containerId);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (Long.valueOf(serverId).equals(rv.getChildAt(i).findViewById(R.id.root_view).getTag()))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + serverId);
    }

    /** Waits until no list of the screen has a page request under way (a reply that lands later would bring back the server's older state). */
    private static void pagesLanded(Activity a) {
        waitFor(() -> {
            for (int id : new int[]{R.id.container_ad_active, R.id.container_ad_sales, R.id.container_ad_drafts}) {
                // Reads the private isLoading flag of each of the three containers by reflection;
                // renaming that field makes the lookup throw.
                java.lang.reflect.Field loading = ui.ContainerListAd.class.getDeclaredField("isLoading");
                loading.setAccessible(true);
                if ((Boolean) loading.get(a.findViewById(id))) return false;
            }
            return true;
        });
    }

    private static void selectTab(Activity a, int position) {
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        // The condition is always true; the call is there for the looper work waitFor does before
        // checking, so the tab change can settle.
        waitFor(() -> true);
    }

    @Test
    public void myAdsTabsRowsSortAndEmptyTab() throws Exception {
        ActivityMyListAd screen = openFromDrawer(R.id.my_ads, ActivityMyListAd.class);
        waitFor(() -> rows(screen, R.id.container_ad_active).size() == 2);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        assertEquals(screen.getString(R.string.title_actual), tabs.getTabAt(0).getText());
        // Active ads appear newest first: 1025, then 1005.
        assertEquals(Arrays.asList(1025L, 1005L), rows(screen, R.id.container_ad_active));

        Store.Ad ad = Store.get().ads.get(1005L);
        View r = row(screen, R.id.container_ad_active, 1005);
        assertEquals(ad.title, ((TextView) r.findViewById(R.id.title_theme)).getText().toString());
        // The price is shown with two decimals in US format, so "1500" would be shown as
        // "1500.00".
        assertEquals(String.format(java.util.Locale.US, "%.2f", Double.parseDouble(ad.price)),
                ((TextView) r.findViewById(R.id.title_price)).getText().toString());
        assertEquals(Ad.find(Ad.class, 1005L).getPubDate(), ((TextView) r.findViewById(R.id.title_date)).getText().toString());
        // Checked as non-empty as well, so the equality above cannot pass on two empty strings.
        assertTrue(((TextView) r.findViewById(R.id.title_date)).getText().length() > 0);
        assertTrue(Ad.find(Ad.class, 1005L).getPictureUrlSmall().endsWith("api-loadimage?obj=1005&key=1"));

        // the sort sheet: by price, cheapest first, then reversed
        ((View) screen.findViewById(R.id.title_sort).getParent()).performClick();
        View sheet = screen.findViewById(R.id.container_dialog_sort);
        assertEquals(View.VISIBLE, sheet.getVisibility());
        // The option tagged "1" is the price sort.
        View byPrice = sheet.findViewWithTag("1");
        byPrice.performClick();
        assertEquals(View.GONE, sheet.getVisibility());
        assertEquals(screen.getString(R.string.label_sort_price), ((TextView) screen.findViewById(R.id.title_sort)).getText().toString());
        // The expected order is worked out from the Store prices, so the check holds whichever ad
        // is cheaper; equal prices put 1005 first, and both prices must parse as whole numbers.
        List<Long> cheapFirst = Long.parseLong(Store.get().ads.get(1005L).price) <= Long.parseLong(Store.get().ads.get(1025L).price)
                ? Arrays.asList(1005L, 1025L) : Arrays.asList(1025L, 1005L);
        assertEquals(cheapFirst, rows(screen, R.id.container_ad_active));
        // A second tap on the same option reverses the order.
        byPrice.performClick();
        List<Long> dearFirst = new ArrayList<>(cheapFirst);
        java.util.Collections.reverse(dearFirst);
        assertEquals(dearFirst, rows(screen, R.id.container_ad_active));

        // sold: empty, and it says so; drafts: the draft
        selectTab(screen, 1);
        assertEquals(screen.getString(R.string.title_sales), tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_ad_sales).getVisibility());
        // An empty sold tab shows its title_not_items text instead of rows.
        waitFor(() -> rows(screen, R.id.container_ad_sales).isEmpty());
        TextView empty = screen.findViewById(R.id.container_ad_sales).findViewById(R.id.title_not_items);
        assertEquals(View.VISIBLE, empty.getVisibility());
        selectTab(screen, 2);
        assertEquals(screen.getString(R.string.title_drafts), tabs.getTabAt(2).getText());
        waitFor(() -> rows(screen, R.id.container_ad_drafts).equals(Arrays.asList(1013L)));
    }

    @Test
    public void selectAllDeleteAndSwipeSold() throws Exception {
        ActivityMyListAd screen = openFromDrawer(R.id.my_ads, ActivityMyListAd.class);
        waitFor(() -> rows(screen, R.id.container_ad_active).size() == 2);
        // Lets the first page replies land, so they cannot bring back the pre-sale list after the
        // status change.
        pagesLanded(screen);

        // swipe a row: sold
        row(screen, R.id.container_ad_active, 1025).findViewById(R.id.btn_set_buy).performClick();
        // The sold button changes the ad's status on the server, then the active list reloads
        // without it.
        waitFor(() -> Store.get().ads.get(1025L).status == 2);
        waitFor(() -> rows(screen, R.id.container_ad_active).equals(Arrays.asList(1005L)));
        pagesLanded(screen);
        // swipe another row: delete acts on that row alone, the sold ad stays sold
        row(screen, R.id.container_ad_active, 1005).findViewById(R.id.btn_delete).performClick();
        // its reply closes the progress dialog and reloads the lists
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        pagesLanded(screen);
        assertEquals(3, Store.get().ads.get(1005L).status);
        // The delete touched only its own row: 1025 keeps the sold status.
        assertEquals(2, Store.get().ads.get(1025L).status);
        selectTab(screen, 1);
        waitFor(() -> rows(screen, R.id.container_ad_sales).equals(Arrays.asList(1025L)));

        // select all on the drafts tab and delete
        selectTab(screen, 2);
        waitFor(() -> rows(screen, R.id.container_ad_drafts).equals(Arrays.asList(1013L)));
        // Edit mode must be entered before select all.
        screen.findViewById(R.id.btn_selected).performClick();
        screen.findViewById(R.id.btn_selected_all).performClick();
        View panelDelete = screen.findViewById(R.id.container_ad_drafts).findViewById(R.id.btn_panel_delete);
        // The panel delete is enabled only once something is selected.
        assertTrue(panelDelete.isEnabled());
        panelDelete.performClick();
        waitFor(() -> Store.get().ads.get(1013L).status == 3);
        waitFor(() -> rows(screen, R.id.container_ad_drafts).isEmpty());
        // Deleting the selected drafts leaves the sold ad alone.
        assertEquals(2, Store.get().ads.get(1025L).status);
    }

    @Test
    public void anAdUnderModerationIsNeverSelected() throws Exception {
        // Set before launch, so the list loads 1025 with that status.
        Store.get().ads.get(1025L).status = 101;
        ActivityMyListAd screen = openFromDrawer(R.id.my_ads, ActivityMyListAd.class);
        waitFor(() -> rows(screen, R.id.container_ad_active).size() == 2);
        pagesLanded(screen);
        // edit mode: a tap on its row, then select all; the delete takes the published ad alone
        screen.findViewById(R.id.btn_selected).performClick();
        // Even a direct tap on 1025's row plus select all leaves it unselected; only 1005's status
        // becomes 3.
        row(screen, R.id.container_ad_active, 1025).findViewById(R.id.container_description_ad).performClick();
        screen.findViewById(R.id.btn_selected_all).performClick();
        screen.findViewById(R.id.container_ad_active).findViewById(R.id.btn_panel_delete).performClick();
        waitFor(() -> Store.get().ads.get(1005L).status == 3);
        assertEquals(101, Store.get().ads.get(1025L).status);
    }

    @Test
    public void editOpensTheAdAndAddOpensANewOne() throws Exception {
        ActivityMyListAd screen = openFromDrawer(R.id.my_ads, ActivityMyListAd.class);
        waitFor(() -> rows(screen, R.id.container_ad_active).size() == 2);

        row(screen, R.id.container_ad_active, 1005).findViewById(R.id.btn_edit).performClick();
        Intent edit = startedIntent(screen, ActivityNewAd.class);
        // The editor receives the local Ad record id under the "ad_ecxtract_id" key, not the
        // server id.
        assertEquals((long) Ad.find(Ad.class, 1005L).getId(), edit.getLongExtra("ad_ecxtract_id", -1));
        // Opening the editor does not change the ad's status on the server.
        assertEquals(0, Store.get().ads.get(1005L).status);

        screen.findViewById(R.id.btn_add_new_ad).performClick();
        Intent add = startedIntent(screen, ActivityNewAd.class);
        // Add starts the same editor with no id extra, which makes it a new ad.
        assertFalse(add.hasExtra("ad_ecxtract_id"));
    }

    // endregion

    // region bookmarks and saved searches

    private static List<Long> gridIds(GridView grid) {
        List<Long> ids = new ArrayList<>();
        ListAdapter a = grid.getAdapter();
        // A missing adapter counts as an empty grid.
        for (int i = 0; a != null && i < a.getCount(); i++) ids.add(((SearchItem) a.getItem(i)).getId());
        return ids;
    }

    /** Taps a cell's remove button, as the adapter builds it. */
    private static void removeCell(GridView grid, int position) {
        // Builds a fresh cell from the adapter with no convertView, so positions that are off
        // screen, such as 21, can be tapped too.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.search_item_remove).performClick();
    }

    private static void clearAll(Activity screen) {
        screen.findViewById(R.id.toolbar_delete).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the clear-all dialog with its positive button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Selects a tab and returns the page the pager then shows. */
    private static View pageOf(ActivityMyBookmarks screen, int tab) {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        waitFor(() -> true);
        ViewPager pager = screen.findViewById(R.id.pager);
        // instantiateItem for the current position returns the page view, which the tests compare
        // by identity.
        return (View) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    @Test
    public void bookmarksOpenRemoveAndClear() throws Exception {
        // User 1 already has 1008 bookmarked; 1002 is added after it, which gives the expected
        // order 1008, 1002.
        Store.get().users.get(1L).favourites.add(1002L);
        ActivityMyBookmarks screen = openFromDrawer(R.id.bookmarks, ActivityMyBookmarks.class);
        GridView grid = screen.findViewById(R.id.container_bookmarks);
        waitFor(() -> gridIds(grid).equals(Arrays.asList(1008L, 1002L)));
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        assertEquals(screen.getString(R.string.mylists_tab_bookmarks), tabs.getTabAt(0).getText());
        assertSame(grid, pageOf(screen, 0));

        View cell = grid.getAdapter().getView(0, null, grid);
        grid.performItemClick(cell, 0, 0);
        assertEquals(1008L, startedIntent(screen, ActivityDescriptionAd.class).getLongExtra("current_ad_id", 0));

        // Removing the first cell updates both the grid and the user's favourites in the Store.
        removeCell(grid, 0);
        waitFor(() -> gridIds(grid).equals(Arrays.asList(1002L)));
        assertEquals(Arrays.asList(1002L), new ArrayList<>(Store.get().users.get(1L).favourites));

        clearAll(screen);
        waitFor(() -> Store.get().users.get(1L).favourites.isEmpty() && gridIds(grid).isEmpty());
    }

    @Test
    public void twoQuickRemovesTakeTheirOwnRowsAndARefusedOneSaysSo() throws Exception {
        Store.User me = Store.get().users.get(1L);
        me.favourites.add(1002L);
        me.favourites.add(1003L);
        ActivityMyBookmarks screen = openFromDrawer(R.id.bookmarks, ActivityMyBookmarks.class);
        GridView grid = screen.findViewById(R.id.container_bookmarks);
        waitFor(() -> gridIds(grid).equals(Arrays.asList(1008L, 1002L, 1003L)));
        // the second tap comes before the first reply
        removeCell(grid, 0);
        removeCell(grid, 1);
        waitFor(() -> me.favourites.size() == 1 && gridIds(grid).equals(Arrays.asList(1003L)));
        assertEquals(Arrays.asList(1003L), new ArrayList<>(me.favourites));

        // the ad left the site meanwhile: the server refuses, the app says so and keeps the row
        Store.get().ads.remove(1003L);
        removeCell(grid, 0);
        waitFor(() -> screen.getString(R.string.ad_error_bookmark).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(1003L), gridIds(grid));
    }

    @Test
    public void savedSearchesByPagesRemoveAndClear() throws Exception {
        Store.User me = Store.get().users.get(1L);
        // Subscribes to 1001 through 1024 except 1013 and 1021, which makes 22 ids: a first page
        // of 20 and a second of 2.
        for (long id = 1001; id <= 1024; id++) if (id != 1013 && id != 1021) me.subscriptions.add(id);
        // Snapshot in Store order, used as the expected grid order across both pages.
        List<Long> all = new ArrayList<>(me.subscriptions);
        ActivityMyBookmarks screen = openFromDrawer(R.id.bookmarks, ActivityMyBookmarks.class);
        GridView grid = screen.findViewById(R.id.container_saveads);
        waitFor(() -> gridIds(grid).size() == 20);
        TabLayout tabs = screen.findViewById(R.id.tab_layout);
        assertEquals(screen.getString(R.string.mylists_tab_savead), tabs.getTabAt(1).getText());
        assertSame(screen.findViewById(R.id.swipySaveads), pageOf(screen, 1));

        // the next page on a swipe up; nothing more after the last one
        ((SwipyRefreshLayout.OnRefreshListener) screen).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> gridIds(grid).equals(all));
        ((SwipyRefreshLayout.OnRefreshListener) screen).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> true);
        assertEquals(all, gridIds(grid));

        // remove one from the second page
        long gone = all.get(21);
        removeCell(grid, 21);
        waitFor(() -> gridIds(grid).size() == all.size() - 1);
        assertFalse(gridIds(grid).contains(gone));
        // The remove also updates the Store, leaving 21 subscriptions.
        assertFalse(me.subscriptions.contains(gone));
        assertEquals(all.size() - 1, me.subscriptions.size());

        clearAll(screen);
        waitFor(() -> me.subscriptions.isEmpty() && gridIds(grid).isEmpty());
    }

    @Test
    public void listsCellAndListsPageShowTheSameLists() throws Exception {
        signIn("user@market.example", "secret");
        main = Launcher.launch();
        // The Lists cell is built in the categories menu once it opens.
        main.findViewById(R.id.btn_categorys).performClick();
        waitFor(() -> main.findViewById(R.id.menu_cell_lists) != null);
        main.findViewById(R.id.menu_cell_lists).performClick();
        // The Lists cell starts ActivityMyBookmarks; the screen is built from that intent below.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMyBookmarks.class.getName(), next.getComponent().getClassName());
        ActivityMyBookmarks screen = Robolectric.buildActivity(ActivityMyBookmarks.class, next).setup().visible().get();
        GridView bookmarks = screen.findViewById(R.id.container_bookmarks);
        GridView saveads = screen.findViewById(R.id.container_saveads);
        waitFor(() -> !gridIds(bookmarks).isEmpty() && !gridIds(saveads).isEmpty());

        // Puts the Lists page into ActivityMain's own container, alongside the separate activity
        // built above.
        main.changeFragment("Lists", false, null, null);
        waitFor(() -> main.findViewById(R.id.container).findViewById(R.id.container_bookmarks) != null);
        View page = main.findViewById(R.id.container);
        GridView fBookmarks = page.findViewById(R.id.container_bookmarks);
        GridView fSaveads = page.findViewById(R.id.container_saveads);
        waitFor(() -> !gridIds(fBookmarks).isEmpty() && !gridIds(fSaveads).isEmpty());
        assertEquals(gridIds(bookmarks), gridIds(fBookmarks));
        assertEquals(gridIds(saveads), gridIds(fSaveads));
        // With the Store left as it is, user 1 has one bookmark (1008) and one saved search
        // (1014).
        assertEquals(Arrays.asList(1008L), gridIds(fBookmarks));
        assertEquals(Arrays.asList(1014L), gridIds(fSaveads));
    }

    // endregion
}
