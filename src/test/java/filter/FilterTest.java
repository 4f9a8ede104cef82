/*
 * Drives the filter screen and the location pickers in Robolectric against the stub server and
 * checks the results both on screen and in the server's Store. Each screen is built with
 * Robolectric.buildActivity from the intent the previous screen started. Its result goes back
 * through receiveResult on that intent. Every step that starts network or looper work is followed
 * by waitFor or idle before the next assertion. The static helpers at the end walk the view tree
 * to find rows and items, simulate taps and ticks, and read back titles, chosen locations, the
 * _reg_c cookie and the filter a server session stored.
 */
package filter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import cz.msebera.android.httpclient.cookie.Cookie;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import activity.ActivityFilter;
import activity.ActivityLocationSuggestion;
import activity.ActivityMain;
import activity.ActivityNewAd;
import adapter.AdapterSpinnerFilter;
import fragments.FragmentSearch;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerNet;
import model.Ad;
import model.Category;
import model.Contur;
import stubserver.Route;
import stubserver.Session;
import stubserver.Store;
import stubserver.StubServer;
import ui.LinearRowCategory;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the category filter and the location pickers against the stand-in server. */
public class FilterTest extends AppTestBase {

    /**
     * Runs before each test, so every test starts with an empty cookie store.
     */
    @Before
    public void forgetCookies() {
        // The cookie store is a static of ManagerNet and outlives one test's application.
        ManagerNet.getMyCookieStore().clear();
    }

    @Test
    public void filterOfACategoryShowsItsResultPagesOnAndResets() throws Exception {
        // Eleven more Moscow Corollas like ad 1005, so that the result runs past one page.
        Store store = Store.get();
        // Copies 2001–2011 share ad 1005's category, locations and attributes, so the filter
        // matches them too. That gives 12 matches: a first page of 10 and 2 more after the pull
        // below.
        Store.Ad corolla = store.ads.get(1005L);
        for (long id = 2001; id <= 2011; id++) {
            Store.Ad copy = new Store.Ad();
            copy.id = id;
            copy.uuid = "copy-" + id;
            copy.status = 1;
            copy.usr = corolla.usr;
            copy.category = corolla.category;
            copy.title = corolla.title;
            copy.body = corolla.body;
            copy.price = corolla.price;
            copy.addr = corolla.addr;
            copy.locations = corolla.locations;
            // Each copy gets a pubdate below the original's, lower for larger ids, which fixes the
            // order: 2001 is pubdate−2001 and 2011 is pubdate−2011.
            copy.pubdate = corolla.pubdate - id;
            copy.wearout = corolla.wearout;
            copy.ownertype = corolla.ownertype;
            copy.adatr.addAll(corolla.adatr);
            copy.gallery.addAll(corolla.gallery);
            store.ads.put(id, copy);
        }
        // Launches the main activity through the test launcher.
        ActivityMain main = Launcher.launch();
        // The first run's city (api-mylocation, Moscow) is my location and region.
        waitFor(() -> Category.getCount() > 0 && cookie("_reg_c") != null);
        // The path runs from the categories button to the transport cell, then to the "Cars" and
        // "Passenger cars" rows, with an idle after each so the next level is drawn before it is
        // clicked.
        main.findViewById(R.id.btn_categorys).performClick();
        idle();
        main.findViewById(R.id.menu_cell_transport).performClick();
        idle();
        clickRow(main, "Cars");
        clickRow(main, "Passenger cars");
        // Ten titles is a full first page.
        waitFor(() -> titles(main).size() == 10);

        main.findViewById(R.id.btn_filter).performClick();
        // The intent is kept because the filter's result has to be delivered against it later.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityFilter filter = Robolectric.buildActivity(ActivityFilter.class, intent).setup().visible().get();
        View root = filter.findViewById(android.R.id.content);

        // One city chosen: its districts and metro come from api-filterlocation.
        filter.findViewById(R.id.container_town).performClick();
        // The picker is confirmed with its preselected city. Its result goes back to the filter so
        // that city's metro list can load for the "Metro" item.
        Intent pick = shadowOf(filter).getNextStartedActivity();
        ActivityLocationSuggestion picker = Robolectric.buildActivity(ActivityLocationSuggestion.class, pick).setup().visible().get();
        waitFor(() -> ((ListView) picker.findViewById(R.id.listview_default_location)).getAdapter() != null);
        picker.findViewById(R.id.toolbar_btn_confirm).performClick();
        waitFor(picker::isFinishing);
        shadowOf(filter).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Ticking Kievskaya is what the server later stores as metro "103".
        tick(item(root, "Metro"), "Kievskaya");

        ((Spinner) item(root, "Brand").findViewById(R.id.spinner)).setSelection(1);
        // The idle lets the Model spinner receive the chosen brand's models before index 2 is
        // selected.
        idle();
        ((Spinner) item(root, "Model").findViewById(R.id.spinner)).setSelection(2);
        EditText yearFrom = (EditText) item(root, "Year from").findViewById(R.id.edit_number_start);
        // A touch comes before the text and the IME Done action, as in real typing.
        yearFrom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        yearFrom.setText("2009");
        yearFrom.onEditorAction(EditorInfo.IME_ACTION_DONE);
        tick(item(root, "Body type"), "Sedan");
        tick(item(root, "Comfort"), "Heated seats");
        ((EditText) filter.findViewById(R.id.edit_price_to)).setText("1000000");
        ((Spinner) filter.findViewById(R.id.spinner_sort)).setSelection(3);
        ((Spinner) filter.findViewById(R.id.spinner_tovar)).setSelection(2);
        ((TabLayout) filter.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The photo check box ends up as hasfoto "1" in the stored filter.
        filter.findViewById(R.id.check_box_photo).performClick();
        filter.findViewById(R.id.btn_check).performClick();
        waitFor(filter::isFinishing);

        // The server stores the applied filter under category 111 in the session, with each
        // field's values as a list.
        Map<String, List<String>> posted = sessionFilter(111);
        assertEquals(Arrays.asList("1"), posted.get("adatr_101"));
        assertEquals(Arrays.asList("12"), posted.get("adatr_102"));
        // Only the lower year was typed; the upper bound comes from the attribute's full range.
        assertEquals(Arrays.asList("2009 - 2025"), posted.get("adatr_103"));
        assertEquals(Arrays.asList("sedan"), posted.get("adatr_104"));
        assertEquals(Arrays.asList("1"), posted.get("adatr_107"));
        assertEquals(Arrays.asList("103"), posted.get("metro"));
        // Five scalar fields are joined in order into one string, so one assertion shows them all.
        assertEquals("[1000000, price, used, 0, 1]", Arrays.asList(posted.get("price_to").get(0), posted.get("sort").get(0),
                posted.get("wearout").get(0), posted.get("ownertype").get(0), posted.get("hasfoto").get(0)).toString());
        // Delivering the filter's result to the main activity reloads the feed. The ten titles are
        // then all the same, since every match is the original or a copy.
        shadowOf(main).receiveResult(intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitFor(() -> titles(main).size() == 10);
        assertEquals(Collections.singleton("Toyota Corolla 2010"), new HashSet<>(titles(main)));

        // A pull asks for the next page of the same search.
        ((FragmentSearch) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // A bottom pull fetches the next page of the same search, bringing the count from 10 to
        // 12.
        waitFor(() -> titles(main).size() == 12);

        // Reopened, the filter shows what was sent; Reset clears the form and the server's filter.
        main.findViewById(R.id.btn_filter).performClick();
        ActivityFilter again = Robolectric.buildActivity(ActivityFilter.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
        View form = again.findViewById(android.R.id.content);
        assertEquals("1000000", ((EditText) again.findViewById(R.id.edit_price_to)).getText().toString());
        assertEquals("Corolla", selected(item(form, "Model")));
        again.findViewById(R.id.btn_reset).performClick();
        idle();
        assertEquals("", ((EditText) again.findViewById(R.id.edit_price_to)).getText().toString());
        assertEquals(again.getString(R.string.title_not_selected), selected(item(form, "Brand")));
        // Reset also removes the session's stored filter for 111 on the server, so the test waits
        // until sessionFilter returns null.
        waitFor(() -> sessionFilter(111) == null);
        // The reset form lists each brand once, and an upper year bound set now goes with the full range's lower bound.
        assertEquals("Toyota", ((AdapterSpinnerFilter) ((Spinner) item(form, "Brand").findViewById(R.id.spinner)).getAdapter()).getItemPosition(1).getTitle());
        // The "Year from" item holds both range fields; the end field is the upper bound.
        EditText yearTo = (EditText) item(form, "Year from").findViewById(R.id.edit_number_end);
        yearTo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        yearTo.setText("2020");
        yearTo.onEditorAction(EditorInfo.IME_ACTION_DONE);
        again.findViewById(R.id.btn_check).performClick();
        waitFor(again::isFinishing);
        // The lower bound 1980 comes from the full range. adatr_107 is absent because the reset
        // cleared the earlier tick.
        assertEquals(Arrays.asList("1980 - 2020"), sessionFilter(111).get("adatr_103"));
        assertEquals(null, sessionFilter(111).get("adatr_107"));
    }

    @Test
    public void filterWithoutACategoryAppliesForgetsAClearedPriceAndResets() throws Exception {
        // Built with no intent, so the filter has no category.
        ActivityFilter filter = Robolectric.buildActivity(ActivityFilter.class).setup().visible().get();
        ((EditText) filter.findViewById(R.id.edit_price_to)).setText("5000");
        filter.findViewById(R.id.btn_check).performClick();
        waitFor(filter::isFinishing);
        // The second run sends an empty price. The third run's empty field shows the cleared price
        // was not kept.
        ActivityFilter again = Robolectric.buildActivity(ActivityFilter.class).setup().visible().get();
        ((EditText) again.findViewById(R.id.edit_price_to)).setText("");
        again.findViewById(R.id.btn_check).performClick();
        waitFor(again::isFinishing);
        ActivityFilter third = Robolectric.buildActivity(ActivityFilter.class).setup().visible().get();
        assertEquals("", ((EditText) third.findViewById(R.id.edit_price_to)).getText().toString());
        third.findViewById(R.id.btn_reset).performClick();
        // After reset, the location container holds one child.
        assertEquals(1, ((ViewGroup) third.findViewById(R.id.container_location)).getChildCount());
    }

    @Test
    public void chosenLocationIsRemovedOffline() throws Exception {
        ActivityMain main = Launcher.launch();
        // Waits until the first run has stored the Contur row for my location.
        waitFor(() -> Contur.getMyLocation(true) != null);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected, so the app sees no network.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        main.findViewById(R.id.btn_location).performClick();
        ActivityLocationSuggestion picker = Robolectric.buildActivity(ActivityLocationSuggestion.class,
                startedIntent(main, ActivityLocationSuggestion.class)).setup().visible().get();
        RecyclerView chosen = (RecyclerView) picker.findViewById(R.id.choosen_location_rv);
        waitFor(() -> chosen.getChildCount() == 1);
        // With no network, tapping the single chosen row still removes it.
        tap(chosen, chosen.getChildAt(0));
        assertEquals(0, chosen.getChildCount());
    }

    @Test
    public void chosenLocationsLimitTheFeedAndSearches() throws Exception {
        ActivityMain main = Launcher.launch();
        // The first run's api-mylocation reply may come after the feed's.
        waitFor(() -> Contur.getMyLocation(true) != null);
        main.findViewById(R.id.btn_location).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityLocationSuggestion picker = Robolectric.buildActivity(ActivityLocationSuggestion.class, intent).setup().visible().get();
        ListView defaults = (ListView) picker.findViewById(R.id.listview_default_location);
        RecyclerView chosen = (RecyclerView) picker.findViewById(R.id.choosen_location_rv);
        // Ready means three default cities are listed and one location is chosen.
        waitFor(() -> defaults.getAdapter() != null && defaults.getAdapter().getCount() == 3 && chosen.getChildCount() == 1);
        assertEquals("Moscow", ((TextView) chosen.getChildAt(0).findViewById(R.id.choosen_location_title)).getText().toString());

        // Tapping the chosen row removes Moscow, then the default at position 2 is picked.
        tap(chosen, chosen.getChildAt(0));
        defaults.performItemClick(null, 2, 2);
        // Touching the search layout opens the suggestion dialog that the test takes from
        // ShadowDialog.
        picker.findViewById(R.id.search_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The reply for "k" (Kazan) comes after the one for the text typed since.
        Route contour = StubServer.route("getcontour");
        // A one-second delay on "k" makes its reply arrive after the reply for "pet".
        StubServer.route("getcontour", r -> {
            if ("k".equals(r.param("search"))) Thread.sleep(1000);
            return contour.handle(r);
        });
        ((SearchView) dialog.findViewById(R.id.search_suggestion)).setQuery("k", false);
        ((SearchView) dialog.findViewById(R.id.search_suggestion)).setQuery("pet", false);
        ListView suggestions = (ListView) dialog.findViewById(R.id.list_suggetsion);
        // Two seconds of wall time is longer than the delay, so both replies are in before the
        // list is read.
        long late = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > late);
        StubServer.route("getcontour", contour);
        // After both replies the list holds one suggestion, and picking it yields the chosen list
        // asserted below.
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList("Kazan", "Saint Petersburg"), chosenTitles(chosen));
        picker.findViewById(R.id.toolbar_btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The cookie lists each chosen location followed by ";".
        assertEquals("kazan;spb;", cookie("_reg_c"));
        // 5 Kazan and 7 Saint Petersburg ads: the feed's first page of 10 holds no Moscow ad.
        waitFor(() -> titles(main).size() == 10 && !titles(main).contains("English lessons"));
        EditText search = (EditText) main.findViewById(R.id.search_edit_text);
        // The query is typed one character at a time with append, so the text changes once per
        // letter.
        for (char c : "apartment".toCharArray()) search.append(String.valueOf(c));
        // Moscow's three apartments stay out.
        waitFor(() -> titles(main).equals(Arrays.asList("3-room apartment for rent")));
    }

    @Test
    public void firstRunAsksForTheCityOfThePositionFix() throws Exception {
        ActivityMain main = Launcher.launch();
        // api-mylocation's city is the region until the position is known; then comes the permission prompt.
        waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        // Until a position is known, the region is the city from api-mylocation.
        assertEquals("moscow", cookie("_reg_c"));
        // The feed shown is reloaded for it: Kazan's newest ad is on the all-region first page only.
        waitFor(() -> titles(main).size() == 10 && !titles(main).contains("Math tutoring"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        // Both requested permissions are reported as granted, matching the two
        // requestedPermissions.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The dialog raised for this simulated GPS fix names Kazan, and accepting it sets the
        // cookie to "kazan".
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.79);
        fix.setLongitude(49.12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Kazan", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("kazan", cookie("_reg_c"));
        // After the switch the feed holds exactly these five titles.
        waitFor(() -> new HashSet<>(titles(main)).equals(new HashSet<>(Arrays.asList("Lada Vesta 2020",
                "Country house with a garden", "Xiaomi Redmi Note 11", "Office chair", "Math tutoring"))));
    }

    @Test
    public void adLocationsComeBackToTheEditor() throws Exception {
        // Sign-in comes before launch so the add-ad menu action can open the editor.
        signIn("user@market.example", "secret");
        ActivityMain main = Launcher.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.add_ad, 0);
        Intent[] next = {null};
        // Each check first advances the main looper by 300 ms, since the editor intent is started
        // only after delayed work.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        ActivityNewAd editor = Robolectric.buildActivity(ActivityNewAd.class, next[0]).setup().visible().get();
        // The wait ensures the Contur row 100 exists before every Contur row is deleted.
        waitFor(() -> Contur.find(Contur.class, 100) != null);
        // A device that no longer holds the row of its stored location asks api-getlocation for it.
        new Delete().from(Contur.class).execute();

        editor.findViewById(R.id.container_town).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ActivityLocationSuggestion picker = Robolectric.buildActivity(ActivityLocationSuggestion.class, intent).setup().visible().get();
        RecyclerView chosen = (RecyclerView) picker.findViewById(R.id.choosen_location_rv);
        waitFor(() -> chosen.getChildCount() == 1);
        // Metro stations are offered only here (api-getcontour?full=1).
        picker.findViewById(R.id.search_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.search_suggestion)).setQuery("kreml", false);
        ListView suggestions = (ListView) dialog.findViewById(R.id.list_suggetsion);
        waitFor(() -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        idle();
        assertEquals(Arrays.asList("Moscow", "Kremlyovskaya"), chosenTitles(chosen));
        picker.findViewById(R.id.toolbar_btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // currentAd is a private field of the editor, read by reflection.
        Ad ad = ReflectionHelpers.getField(editor, "currentAd");
        // Locations are stored as ids, each followed by ";": 100 for Moscow and 302 for
        // Kremlyovskaya.
        assertEquals("100;302;", ad.getLocations());
        assertEquals("Moscow, Kremlyovskaya", ((TextView) editor.findViewById(R.id.title_locations)).getText().toString());
    }

    /**
     * Returns the value of the first cookie with this name, or null when there is none.
     */
    static String cookie(String name) {
        for (Cookie c : ManagerNet.getMyCookieStore().getCookies()) if (c.getName().equals(name)) return c.getValue();
        return null;
    }

    /**
     * Reads only the rows the RecyclerView currently has as children.
     */
    static List<String> chosenTitles(RecyclerView chosen) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < chosen.getChildCount(); i++)
            list.add(((TextView) chosen.getChildAt(i).findViewById(R.id.choosen_location_title)).getText().toString());
        return list;
    }

    /** A finger's tap on a row of a list. */
    static void tap(View list, View row) {
        // The row's centre, in the list's coordinates, is where a down and then an up 50 ms later
        // are sent. The idle lets the click be handled.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Returns the first session that holds a filter for this category, or null when none does,
     * which lets a caller wait for a reset.
     */
    static Map<String, List<String>> sessionFilter(long category) {
        for (Session s : Store.get().sessions.values())
            if (s.filters.containsKey(category)) return s.filters.get(category);
        return null;
    }

    /**
     * Reads the title view of the spinner's currently selected row.
     */
    static String selected(View item) {
        Spinner spinner = (Spinner) item.findViewById(R.id.spinner);
        return ((TextView) spinner.getSelectedView().findViewById(R.id.title)).getText().toString();
    }

    /** The filter item whose title reads so. */
    static View item(View root, String title) {
        // Matches TextViews with id title or title_text_start. From a match it climbs parents
        // until it reaches a RelativeLayout directly inside a LinearLayout, which is the filter
        // item. An AssertionError is thrown when no title matches.
        for (TextView t : all(root, TextView.class))
            if (t.getId() == R.id.title || t.getId() == R.id.title_text_start)
                if (title.equals(t.getText().toString())) {
                    View v = t;
                    while (!(v.getParent() instanceof LinearLayout && v instanceof RelativeLayout))
                        v = (View) v.getParent();
                    return v;
                }
        throw new AssertionError("no item " + title);
    }

    /** Opens a multiselect's dialog, ticks the row and says yes. */
    static void tick(View item, String row) {
        // The click opens the dialog. Its first ListView is searched among the rows currently
        // drawn, every row with that title has its checkbox clicked, and then the positive button
        // confirms.
        item.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = all(dialog.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getChildCount(); i++)
            if (row.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString()))
                list.getChildAt(i).findViewById(R.id.checkbox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The condition holds at once, so this does only what waitFor does before its first check.
     */
    static void idle() {
        waitFor(() -> true);
    }

    static void clickRow(ActivityMain main, String title) {
        // Clicks the first LinearRowCategory under container_categorys whose title matches, or
        // throws an AssertionError.
        for (View v : all(main.findViewById(R.id.container_categorys), LinearRowCategory.class))
            if (title.equals(((TextView) v.findViewById(R.id.title)).getText().toString())) {
                v.performClick();
                idle();
                return;
            }
        throw new AssertionError("no row " + title);
    }

    static List<String> titles(ActivityMain main) {
        List<String> list = new ArrayList<>();
        // Gives an empty list while the grid has no adapter, so size checks inside waitFor simply
        // keep waiting.
        ListAdapter a = ((GridView) main.findViewById(R.id.container_search_items)).getAdapter();
        if (a != null)
            for (int i = 0; i < a.getCount(); i++) list.add(((SearchItem) a.getItem(i)).getTitle());
        return list;
    }

    /**
     * Collects matches depth-first, root first, then each child's subtree in order.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                list.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return list;
    }
}
