/*
 * Robolectric tests that launch ActivityMain and exercise its main screen: feed paging, the
 * category tree and category grid, search as the user types, opening ads from the grid or from a
 * scanned QR code, and the navigation drawer signed out and signed in. Each test launches through
 * Launcher, acts through real view clicks or direct listener calls, then pumps the main looper
 * with waitFor, idle or idleFor until the grid adapter, the fragment container or the
 * started-intent queue reach the expected state. The helpers read the grid only through its
 * adapter, which falls back to an empty one, so counts can be polled before the grid exists.
 * sellerMarksSold changes server state with plain HTTP posts that bypass the app, so the grid goes
 * stale.
 */
package mainscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import activity.ActivityDescriptionAd;
import activity.ActivityListChats;
import activity.ActivityMain;
import activity.ActivityMyBookmarks;
import activity.ActivityMyListAd;
import activity.ActivityMyOrders;
import activity.ActivityNewAd;
import activity.ActivityProfile;
import fragments.FragmentNotLogged;
import fragments.FragmentSearch;
import launcher.AppTestBase;
import launcher.Launcher;
import model.Category;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, driven from ActivityMain against the stand-in server. */
public class MainScreenTest extends AppTestBase {

    /**
     * Runs before every test and must come before Launcher.launch; the 10, 20 and 23 item counts
     * asserted below depend on it.
     */
    @Before
    public void noRegion() {
        // The lists cover all 23 active ads.
        cityAnsweredBefore();
    }

    @Test
    public void feedPullAtTheBottomLoadsTheNextPage() throws Exception {
        ActivityMain main = Launcher.launch();
        // The first page holds 10 ads.
        assertEquals(10, grid(main).getCount());
        // Done on the empty search field leaves the feed's paging as it was.
        ((EditText) main.findViewById(R.id.search_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // pull calls the fragment's bottom refresh directly instead of performing a swipe gesture.
        pull(main);
        // Pages are 10 ads each, so the second pull stops at 23 (10 + 10 + 3) because only 3 ads
        // remain.
        waitFor(() -> grid(main).getCount() == 20);
        pull(main);
        waitFor(() -> grid(main).getCount() == 23);
        // ids collapses duplicates, so a set size equal to the count shows that no page was
        // appended twice.
        assertEquals(23, ids(main).size());
    }

    @Test
    public void categoriesMenuTreeAndCategoryGrid() throws Exception {
        ActivityMain main = Launcher.launch();
        // Waits until categories have been loaded, because the menu cells and the tree rows are
        // built from them.
        waitFor(() -> Category.getByTitle("Transport") != null);
        main.findViewById(R.id.btn_categorys).performClick();
        idle();
        main.findViewById(R.id.menu_cell_transport).performClick();
        idle();
        // The tree shows the chosen root first, then its children.
        assertEquals("[Transport, Cars, Motorcycles, Spare parts]", rowTitles(main).toString());
        row(main, "Cars").performClick();
        assertEquals("[Transport, Cars, All cars, Passenger cars, Trucks and vans]", rowTitles(main).toString());
        row(main, "All cars").performClick();
        // Choosing "All cars" loads that category's 5 ads into the grid and sets the title.
        waitFor(() -> grid(main).getCount() == 5);
        assertEquals("Cars", title(main));
        // A pull on a category that is fully loaded must add nothing; idleFor(1) gives any request
        // about a second of real time to land before the count is checked.
        pull(main);
        idleFor(1);
        assertEquals(5, ids(main).size());

        // The button again opens the tree at the saved category; a leaf shows its own ads.
        main.findViewById(R.id.btn_categorys).performClick();
        // The tree reopens at the saved "Cars" level, so "Passenger cars" can be clicked without
        // navigating again.
        idle();
        row(main, "Passenger cars").performClick();
        waitFor(() -> grid(main).getCount() == 4);
        assertEquals("Passenger cars", title(main));
    }

    @Test
    public void searchAsTheUserTypesAndClearingBringsTheGridBack() throws Exception {
        ActivityMain main = Launcher.launch();
        // Two feed pages are loaded first so that the restored feed can be told apart from a fresh
        // first page of 10.
        pull(main);
        waitFor(() -> grid(main).getCount() == 20);
        // Snapshot of the 20-ad feed, used later to check that clearing the search restores it
        // unchanged.
        Set<Long> feed = ids(main);
        EditText field = (EditText) main.findViewById(R.id.search_edit_text);
        // type appends one character at a time, so the field's text listeners fire once per
        // keystroke, as they would during real typing.
        type(field, "car");
        waitFor(() -> ids(main).equals(set(1002, 1003, 1004, 1005)));
        // Clearing the field must bring back the earlier feed without paging it from the start.
        field.setText("");
        idle();
        assertEquals(feed, ids(main));
        type(field, "or");
        // The second condition keeps the wait from being satisfied by an earlier grid state.
        waitFor(() -> grid(main).getCount() == 10 && !ids(main).equals(feed));
        pull(main);
        // The search pages too: the second page of "or" results adds 5, giving 15.
        waitFor(() -> grid(main).getCount() == 15);
        assertEquals(15, ids(main).size());
        field.setText("");
        idle();
        assertEquals(feed, ids(main));
        // The next pull pages the feed again, not the cleared search.
        pull(main);
        waitFor(() -> grid(main).getCount() == 23);
        assertEquals(23, ids(main).size());
    }

    @Test
    public void openingAnAdFromTheGrid() throws Exception {
        ActivityMain main = Launcher.launch();
        // The grid lists newest first, so position 0 holds ad 1025.
        click(main, 0);
        Intent started = waitForStarted(main);
        assertEquals(ActivityDescriptionAd.class.getName(), started.getComponent().getClassName());
        assertEquals(1025L, started.getLongExtra("current_ad_id", 0));

        // The seller marks the second ad sold on another device; tapping its stale cell is refused.
        assertEquals(1024L, ((SearchItem) grid(main).getItem(1)).getId());
        // Changes the ad on the server only; the grid cell still shows it as it was.
        sellerMarksSold(1024);
        click(main, 1);
        // The tap is refused with a toast, and no screen is started.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_bookmarks_delete_or_draft), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void qrLinkToAnAdOpensItAndOtherCodesGiveTheError() throws Exception {
        ActivityMain main = Launcher.launch();
        // A link whose ad path ends in a numeric id opens that ad.
        scan(main, "https://www.akano.example/ad/1008");
        Intent started = waitForStarted(main);
        assertEquals(ActivityDescriptionAd.class.getName(), started.getComponent().getClassName());
        assertEquals(1008L, started.getLongExtra("current_ad_id", 0));

        // A non-numeric id and a path with no ad segment both end in the same error toast.
        for (String code : new String[]{"https://www.akano.example/ad/abc", "https://www.akano.example/help"}) {
            // Reset so the toast checked below comes from this scan and not from the previous one.
            ShadowToast.reset();
            scan(main, code);
            assertEquals(main.getString(R.string.qr_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void drawerSignedOutShowsTheSignInPromptForUsersItems() throws Exception {
        ActivityMain main = Launcher.launch();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        // Signed out, the drawer header shows the sign-in prompt and the settings item is hidden.
        assertEquals(main.getString(R.string.nav_header_login), ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_title)).getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.settings).isVisible());
        // Each item needs a signed-in user, so it swaps in FragmentNotLogged instead of starting
        // an activity.
        for (int item : new int[]{R.id.bookmarks, R.id.my_ads, R.id.messages, R.id.deals, R.id.add_ad}) {
            drawer(main, item);
            assertTrue(shown(main) instanceof FragmentNotLogged);
            assertNull(shadowOf(main).getNextStartedActivity());
            // Returning to search between items means each instanceof check reflects only the item
            // just picked.
            drawer(main, R.id.search);
            assertTrue(shown(main) instanceof FragmentSearch);
        }
        drawer(main, R.id.help);
        // Help hands off an ACTION_VIEW intent rather than opening one of the app's own screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        nav.getHeaderView(0).findViewById(R.id.drawer_header).performClick();
        idle();
        assertTrue(shown(main) instanceof FragmentNotLogged);
    }

    @Test
    public void drawerSignedInOpensEachScreen() throws Exception {
        // Signing in before launch lets the header show the account and makes settings visible.
        signIn("user@market.example", "secret");
        ActivityMain main = Launcher.launch();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        assertEquals("user@market.example", ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_title)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.settings).isVisible());
        // LinkedHashMap keeps the items in insertion order, so they are tried in a fixed sequence.
        Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put(R.id.bookmarks, ActivityMyBookmarks.class);
        screens.put(R.id.my_ads, ActivityMyListAd.class);
        screens.put(R.id.messages, ActivityListChats.class);
        screens.put(R.id.deals, ActivityMyOrders.class);
        screens.put(R.id.add_ad, ActivityNewAd.class);
        screens.put(R.id.settings, ActivityProfile.class);
        for (Map.Entry<Integer, Class<? extends Activity>> e : screens.entrySet()) {
            drawer(main, e.getKey());
            // getNextStartedActivity removes the intent from the queue, so each check sees only
            // the intent its own item started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(e.getValue().getName(), started.getComponent().getClassName());
        }
        nav.getHeaderView(0).findViewById(R.id.drawer_header).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        // The header opens the profile without the showSettings extra.
        assertFalse(profile.hasExtra("showSettings"));
    }

    // region helpers

    private static void idle() {
        // Runs every task already due on the main looper; it does not advance the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Alternates idle with 50 ms of real sleep, 20 rounds per second, so background replies can
     * post back; idleFor(1) takes about one second.
     */
    private static void idleFor(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    private static Set<Long> set(long... ids) {
        Set<Long> s = new HashSet<>();
        for (long id : ids) s.add(id);
        return s;
    }

    private static ListAdapter grid(ActivityMain main) {
        GridView g = (GridView) main.findViewById(R.id.container_search_items);
        // When the grid or its adapter is missing, an empty adapter is returned so that pollers
        // get 0 instead of a NullPointerException.
        return g == null || g.getAdapter() == null ? new android.widget.ArrayAdapter<SearchItem>(main, 0) : g.getAdapter();
    }

    private static Set<Long> ids(ActivityMain main) {
        Set<Long> ids = new HashSet<>();
        // A set ignores order, so comparisons with it check membership only, and its size drops
        // below the count when the grid holds duplicates.
        for (int i = 0; i < grid(main).getCount(); i++) ids.add(((SearchItem) grid(main).getItem(i)).getId());
        return ids;
    }

    private static String title(ActivityMain main) {
        return ((TextView) main.findViewById(R.id.title_all_category)).getText().toString();
    }

    private static Fragment shown(ActivityMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Casts the shown fragment to FragmentSearch, so calling this while another fragment is shown
     * throws ClassCastException.
     */
    private static void pull(ActivityMain main) {
        ((FragmentSearch) shown(main)).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
    }

    private static void type(EditText field, String text) {
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private static void click(ActivityMain main, int position) {
        GridView g = (GridView) main.findViewById(R.id.container_search_items);
        // Idling first lets the grid lay out its cells before a child is looked up.
        idle();
        // GridView children cover only the visible cells, so the position is offset by the first
        // visible one; with the first visible at 0, position 1 is child 1.
        View cell = g.getChildAt(position - g.getFirstVisiblePosition());
        g.performItemClick(cell, position, g.getItemIdAtPosition(position));
    }

    private static Intent waitForStarted(ActivityMain main) {
        // A one-slot array lets the lambda keep the intent it popped; since getNextStartedActivity
        // consumes the queue, it could not be fetched a second time.
        final Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private static List<String> rowTitles(ActivityMain main) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.container_categorys);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static View row(ActivityMain main, String title) {
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.container_categorys);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title))
                return rows.getChildAt(i);
        // The failure message lists the rows that were present, which helps when the tree shows a
        // different level.
        throw new AssertionError("no row " + title + " in " + rowTitles(main));
    }

    /** Opens the drawer with the toolbar button, picks the item and lets the drawer close. */
    private static void drawer(ActivityMain main, int item) {
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is opened through the toolbar button, as a user would open it.
        main.findViewById(R.id.btn_home).performClick();
        // frame always returns true; it only advances 16 ms and draws once per poll, so the
        // animated drawer moves until it is fully open.
        waitFor(() -> frame(main) && layout.isDrawerOpen(GravityCompat.START));
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // isDrawerVisible becomes false only when the drawer is fully closed, not while it is
        // still closing.
        waitFor(() -> frame(main) && !layout.isDrawerVisible(GravityCompat.START));
        idle();
    }

    /** One frame: 16 ms pass and the window is drawn (the drawer slides in computeScroll). */
    private static boolean frame(ActivityMain main) {
        // Advances the looper clock by one frame so that timed animation steps come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        View root = main.getWindow().getDecorView();
        // Drawing the decor view into an offscreen bitmap runs computeScroll, which moves the
        // drawer.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The QR button starts the scanner app; it hands back the scanned text as Android would. */
    private static void scan(ActivityMain main, String contents) {
        // Registering a resolver for the scan action makes the QR button find a scanner activity
        // and start it.
        Intent scanner = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanner, info);
        main.findViewById(R.id.btn_qr_code).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // The request must carry IntentIntegrator's request code, or its result parsing would not
        // match this result.
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Delivers the scan result with the extras IntentIntegrator reads, as the returning
        // scanner activity would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
    }

    /** The seller, on another device, signs in and marks the ad sold. */
    private static void sellerMarksSold(long adId) throws Exception {
        // Signs in as the seller and keeps the session cookie that post returns.
        String cookie = post("api-auth", "login=seller%40market.example&password=seller", null);
        post("api-status", "list=" + adId + "&status=2", cookie);
    }

    private static String post(String api, String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + stubserver.StubServer.HOST + "/app/" + api).openConnection();
        // Sets the request up to send a body, which HttpURLConnection sends as a POST.
        c.setDoOutput(true);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The \\A delimiter reads the whole body as one token; any reply without "ok" fails
            // the test.
            assertTrue(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("\"ok\""));
        }
        String set = c.getHeaderField("Set-Cookie");
        // Keeps only the name=value part before the first semicolon, and reuses the given cookie
        // when the reply sets none.
        return set == null ? cookie : set.split(";")[0];
    }

    // endregion
}
