/*
 * Robolectric tests that open the ad screen from the main screen's feed and drive it and the
 * screens it starts, checking first what is shown and then the server's state. The helpers find
 * the next started intent and build its activity. Others call ManagerNet directly with a
 * main-looper Handler to read raw replies, or find views by their visible text. Tests that need an
 * account call signIn before opening the ad. Store holds the stub server's data, which both the
 * screen's calls and getAd read, so changing it mid-test changes later replies.
 */
package adscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mifors.akano.R;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import activity.ActivityChat;
import activity.ActivityClaim;
import activity.ActivityDescriptionAd;
import activity.ActivityGalery;
import activity.ActivityLocation;
import activity.ActivityMain;
import activity.ActivityOfferMyPrice;
import activity.ActivityPeriods;
import activity.ActivitySeller;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerNet;
import model.Category;
import model.Period;
import stubserver.ChatRoutes;
import stubserver.Store;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the ad screen (ActivityDescriptionAd) and the screens it opens. */
public class AdScreenTest extends AppTestBase {

    /** Starts the app, whose feed lists every region's latest ads, and taps the ad in the feed; returns the ad screen the main screen starts. */
    private static ActivityDescriptionAd openAd(long id) throws Exception {
        cityAnsweredBefore();
        // The launch comes after cityAnsweredBefore, so the main screen starts with it in effect.
        // The map test skips that call because it relies on the first-run city.
        ActivityMain main = Launcher.launch();
        tapFeedAd(main, id);
        // started asserts that the intent names ActivityDescriptionAd before building the activity
        // from it.
        return started(main, ActivityDescriptionAd.class);
    }

    private static Intent next(Activity from) {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable.
        Intent[] next = {null};
        // The main screen's location permission request is not a screen of the app.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction()));
        return next[0];
    }

    /** Waits for the screen `from` starts and builds it from the started intent. */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent next = next(from);
        // If the started screen is of another type, the failure message names both class names.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The activity is built from the very intent that was started, so it receives the same
        // extras the app sent.
        return Robolectric.buildActivity(cls, next).setup().visible().get();
    }

    /** The server's reply to one of the app's own calls. */
    private static String reply(Consumer<Handler> call) {
        // The slot stays null until the handler has run, which is what the wait checks for.
        String[] body = {null};
        call.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An empty reply becomes "" rather than null, so a message without an object still
                // ends the wait. The bytes are decoded with the platform default charset.
                body[0] = msg.obj == null ? "" : new String((byte[]) msg.obj);
            }
        });
        waitFor(() -> body[0] != null);
        return body[0];
    }

    private static JSONObject getAd(long id) throws Exception {
        // Reads the ad as the server holds it now. Tests use it to check counters such as favour,
        // savead, phoneall, status, block and claim straight from the server rather than from the
        // screen.
        return new JSONObject(reply(h -> ManagerNet.responseGetAd(h, id)));
    }

    private static String text(Activity a, int id) {
        // A view of another type fails with ClassCastException rather than returning a value.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // Only the view's own visibility flag is checked, not its parents'. This differs from
        // find, which uses isShown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the shown view that reads the string (rows and buttons named only by their text). */
    private static void tap(Activity a, int textRes) {
        // The search starts from the decor view, so toolbar items are found too. The text comes
        // from the resource in the current locale.
        View v = find(a.getWindow().getDecorView(), a.getString(textRes));
        // The string doubles as the failure message, naming the text that was not found.
        assertTrue(a.getString(textRes), v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        // Buttons are TextViews, so they match as well. Only a view that is shown and whose whole
        // text equals the string matches, so views in hidden panels are skipped.
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
        // Depth-first search in child order: the first match wins. A non-group view ends the loop
        // at once because of the instanceof check.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle() {
        // Runs the main looper's tasks that are due now, such as pending pager page creation.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewShowsTheAdItsPicturesLocationsSellerAndCounters() throws Exception {
        signIn("user@market.example", "secret");
        // Ad 1017 has three pictures and one location, and every value below comes from the stub
        // server's store.
        ActivityDescriptionAd ad = openAd(1017);
        assertEquals("Gaming laptop Lenovo Legion", text(ad, R.id.title_tovar));
        assertEquals("95000", text(ad, R.id.title_price));
        assertEquals("18 May 2025, 19:15", text(ad, R.id.title_publicate_date));
        assertEquals("Moscow, Dmitrovskoe sh. 9", text(ad, R.id.title_address));
        assertEquals("RTX graphics, 16 GB RAM, 1 TB SSD.", text(ad, R.id.title_body));
        ViewGroup rows = ad.findViewById(R.id.container_atr_values);
        StringBuilder atrs = new StringBuilder();
        // Each row is joined as label=value; with dots removed from the label, so the expected
        // string fixes row order and row count as well as the values.
        for (int i = 0; i < rows.getChildCount(); i++)
            atrs.append(((TextView) rows.getChildAt(i).findViewById(R.id.atr)).getText().toString().replace(".", ""))
                    .append('=').append(((TextView) rows.getChildAt(i).findViewById(R.id.value)).getText()).append(';');
        // Typed attributes (a select, a number with its postfix), the group row, then the free one.
        assertEquals("Manufacturer=Lenovo;Warranty=12 months;Colour=Black;Delivery=Pickup, ;Charger=Included;", atrs.toString());
        // The pager's pages and the number indicators must both count the three pictures.
        assertEquals(3, ((ViewPager) ad.findViewById(R.id.galery)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) ad.findViewById(R.id.container_number_pager)).getChildCount());
        ViewGroup locations = ad.findViewById(R.id.container_locations);
        // The locations fill in after the rest of the screen, so the test waits for the single
        // row.
        waitFor(() -> locations.getChildCount() == 1);
        assertEquals("Northern District", ((TextView) locations.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Gadget Shop", text(ad, R.id.title_name_cubable));
        assertEquals("4.2", text(ad, R.id.seller_rating));
        // The indicator is compared by the drawable resource it was created from.
        assertEquals(R.drawable.shape_circle_red, shadowOf(((ImageView) ad.findViewById(R.id.avatar_indicator)).getDrawable()).getCreatedFromResId());
        // The server counted this view.
        assertEquals("Views: 1 (today: 1)", text(ad, R.id.title_looped_pooped));
        assertEquals("Ad ID: 1017", text(ad, R.id.title_stat_id_ad));
    }

    @Test
    public void galleryShowsThePicturesFullScreenAndTheVideoOpensItsLink() throws Exception {
        ActivityDescriptionAd ad = openAd(1017);
        ViewPager pager = ad.findViewById(R.id.galery);
        // idle lets the pager create its page views, without which getChildAt(0) would have
        // nothing to click.
        idle();
        pager.getChildAt(0).performClick();
        ActivityGalery gallery = started(ad, ActivityGalery.class);
        assertEquals("1 of 3", text(gallery, R.id.title_image_counter));
        // Next moves the counter one step, from 1 of 3 to 2 of 3.
        tap(gallery, R.string.label_next);
        assertEquals("2 of 3", text(gallery, R.id.title_image_counter));
        ViewPager big = gallery.findViewById(R.id.view_pager_activity_browser_images_shop);
        // Paging with setCurrentItem rather than the button shows that the counter follows the
        // pager itself.
        big.setCurrentItem(2);
        idle();
        assertEquals("3 of 3", text(gallery, R.id.title_image_counter));
        // Next on the last picture wraps round: 3 of 3 becomes 1 of 3.
        tap(gallery, R.string.label_next);
        assertEquals("1 of 3", text(gallery, R.id.title_image_counter));
        // On this ad the page at index 2 carries the action button whose click loads the video
        // address.
        assertEquals("https://video.example/watch/5028", playShownPage(gallery, 2));
    }

    @Test
    public void galleryThe3dButtonOpensThePanorama() throws Exception {
        ActivityMain main = Launcher.launch();
        EditText field = main.findViewById(R.id.search_edit_text);
        // The query is appended one character at a time, so each change reaches the field's
        // listeners as typing would.
        for (char c : "3D tour".toCharArray()) field.append(String.valueOf(c));
        // The grid may still show the unfiltered feed, so the test waits until the first result is
        // ad 1008 before tapping it.
        waitFor(() -> ((SearchItem) ((GridView) main.findViewById(R.id.container_search_items)).getAdapter().getItem(0)).getId() == 1008);
        tapFeedAd(main, 1008);
        ActivityDescriptionAd ad = started(main, ActivityDescriptionAd.class);
        // The gallery's first page is clicked only after idle has let the pager create it.
        idle();
        ((ViewPager) ad.findViewById(R.id.galery)).getChildAt(0).performClick();
        // For this ad, the action button on page index 3 loads the panorama page into the web
        // view.
        assertEquals("https://www.shop-host.example/res_ru/panorams/5014/panorama_5014.html",
                playShownPage(started(ad, ActivityGalery.class), 3));
    }

    /** Shows the gallery's page and taps its play (or 3D) button; the address the web view then loads. */
    private static String playShownPage(ActivityGalery gallery, int page) {
        // Setting the page and idling lets the pager lay out the requested page and its
        // neighbours.
        ViewPager big = gallery.findViewById(R.id.view_pager_activity_browser_images_shop);
        big.setCurrentItem(page);
        idle();
        View play = null;
        // Neighbouring pages are laid out too, so the loop takes the child whose action button is
        // visible rather than assuming a child index. If several are visible, the last one wins.
        for (int i = 0; i < big.getChildCount(); i++)
            if (big.getChildAt(i).findViewById(R.id.btn_action).getVisibility() == View.VISIBLE)
                play = big.getChildAt(i).findViewById(R.id.btn_action);
        // If no page shows a button, play is still null and the click throws NullPointerException.
        play.performClick();
        // The click opens the web layout inside the gallery screen rather than starting another
        // activity.
        assertTrue(shown(gallery, R.id.web_layout));
        // The shadow records the address of the last load call, which callers compare with the
        // expected link.
        return shadowOf((WebView) gallery.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void sellerPageListsTheSellersAdsPageByPageAndBlocksTheSeller() throws Exception {
        signIn("user@market.example", "secret");
        // Ad 1024 belongs to a seller whose listing spans two pages.
        ActivityDescriptionAd ad = openAd(1024);
        ((View) ad.findViewById(R.id.img_avatar).getParent()).performClick();
        // The click goes to the avatar's parent, the clickable seller block, which starts the
        // seller screen.
        ActivitySeller seller = started(ad, ActivitySeller.class);
        GridView grid = seller.findViewById(R.id.container_search_items);
        // The adapter can be set before the items arrive, so the wait checks both that it exists
        // and that it holds ten ads.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
        assertEquals("Anna Smirnova", text(seller, R.id.name_title));
        // Calling onRefresh with BOTTOM stands for a pull at the end of the list. It loads the
        // next page, which brings the total to 13, so three ads arrive on the second page.
        seller.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        waitFor(() -> grid.getAdapter().getCount() == 13);

        TextView block = seller.findViewById(R.id.toolbar_block);
        // Blocking flips the toolbar label to unblock, shows the unblock title and hides the
        // contact button. The server then reports block as the string "true".
        block.performClick();
        waitFor(() -> shown(seller, R.id.title_unblock_seller));
        assertEquals(seller.getString(R.string.seller_toolbar_unblock), block.getText().toString());
        assertFalse(shown(seller, R.id.btn_contact_online));
        assertEquals("true", getAd(1024).getJSONObject("clubable").getString("block"));
        // A second click unblocks: the contact button returns and the server's flag reads "false".
        block.performClick();
        waitFor(() -> shown(seller, R.id.btn_contact_online));
        assertEquals("false", getAd(1024).getJSONObject("clubable").getString("block"));
    }

    @Test
    public void phoneIsShownAndCountedForASignedInUser() throws Exception {
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1016);
        // The contact button opens the contact panel, and clicking the phone field then reveals
        // the number.
        ad.findViewById(R.id.btn_contact_online).performClick();
        assertTrue(shown(ad, R.id.container_show_contact));
        ad.findViewById(R.id.contact_phone).performClick();
        assertEquals("+7 911 222-33-44", text(ad, R.id.contact_phone));
        // The counter line changes only after the server has counted the request, hence the wait,
        // and phoneall on the server becomes 1.
        waitFor(() -> text(ad, R.id.title_stat_phone).equals("Phone requests: 1 (today: 1)"));
        assertEquals(1, getAd(1016).getJSONObject("ad").getInt("phoneall"));
    }

    @Test
    public void phoneLookIsNotCountedForASignedOutViewer() throws Exception {
        ActivityDescriptionAd ad = openAd(1016);
        ad.findViewById(R.id.btn_contact_online).performClick();
        ad.findViewById(R.id.contact_phone).performClick();
        // Signed out, the number is still shown on screen.
        assertEquals("+7 911 222-33-44", text(ad, R.id.contact_phone));
        // Asking the server directly shows it refuses with errcode not_logged. The counters on
        // screen and on the server therefore stay at zero.
        assertEquals("not_logged", new JSONObject(reply(h -> ManagerNet.responseAdGetPhone(h, 1016))).getString("errcode"));
        assertEquals("Phone requests: 0 (today: 0)", text(ad, R.id.title_stat_phone));
        assertEquals(0, getAd(1016).getJSONObject("ad").getInt("phoneall"));
    }

    @Test
    public void bookmarkAndSubscriptionToggleOnTheServerAndOnTheScreen() throws Exception {
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1016);
        ImageView bookmark = ad.findViewById(R.id.btn_bookmarks);
        bookmark.performClick();
        // The icon is judged by the drawable resource it was built from. It turns filled once the
        // server has accepted the bookmark.
        waitFor(() -> shadowOf(bookmark.getDrawable()).getCreatedFromResId() == R.drawable.ic_bookmark_filled);
        assertEquals(1, getAd(1016).getJSONObject("ad").getInt("favour"));
        // The bell icon's parent is the view that takes the click.
        View bell = (View) ad.findViewById(R.id.activity_ad_savead_img).getParent();
        bell.performClick();
        // The counter beside the bell reads 1 and a toast confirms the save.
        waitFor(() -> text(ad, R.id.activity_ad_savead).equals("1"));
        assertEquals(ad.getString(R.string.message_saved_add), ShadowToast.getTextOfLatestToast());
        assertEquals(1, getAd(1016).getJSONObject("ad").getInt("savead"));
        // A second tap of each control undoes it, bringing the icon back to the outline and both
        // server values back to 0.
        bookmark.performClick();
        waitFor(() -> shadowOf(bookmark.getDrawable()).getCreatedFromResId() == R.drawable.ic_bookmark);
        bell.performClick();
        waitFor(() -> text(ad, R.id.activity_ad_savead).equals("0"));
        JSONObject now = getAd(1016).getJSONObject("ad");
        assertEquals(0, now.getInt("favour"));
        assertEquals(0, now.getInt("savead"));
        // the ad left the site meanwhile: the server refuses both and the app says so
        Store.get().ads.remove(1016L);
        // Since Store backs every server reply, removing the ad makes both calls fail, and each
        // failure shows its own toast.
        bookmark.performClick();
        waitFor(() -> ad.getString(R.string.ad_error_bookmark).equals(ShadowToast.getTextOfLatestToast()));
        bell.performClick();
        waitFor(() -> ad.getString(R.string.ad_error_savead).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportSendsTheTypedTextAndAnEmptyTextGivesItsToast() throws Exception {
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1016);
        ad.findViewById(R.id.btn_report).performClick();
        ViewGroup types = ad.findViewById(R.id.container_claim);
        // Five claim types are listed. The first is sent at once, while the last, Other, starts
        // ActivityClaim for a text.
        assertEquals(5, types.getChildCount());
        // A type of its own ("Fraud", listed first) is sent at once without a text.
        assertEquals("Fraud", ((TextView) types.getChildAt(0).findViewById(R.id.title)).getText().toString());
        types.getChildAt(0).performClick();
        waitFor(() -> ad.getString(R.string.message_send_claim_complete).equals(ShadowToast.getTextOfLatestToast()));
        ad.findViewById(R.id.btn_report).performClick();
        View other = types.getChildAt(4);
        assertEquals("Other", ((TextView) other.findViewById(R.id.title)).getText().toString());
        other.performClick();
        // Choosing Other closes the violation panel before the claim screen starts.
        assertFalse(shown(ad, R.id.container_show_violation));
        ActivityClaim claim = started(ad, ActivityClaim.class);
        tap(claim, R.string.label_send);
        // An empty text keeps the claim screen open and only shows the empty-message toast.
        assertEquals(claim.getString(R.string.message_empty_message), ShadowToast.getTextOfLatestToast());
        ((TextView) claim.findViewById(R.id.edit_message)).setText("Photos are of another phone");
        tap(claim, R.string.label_send);
        // A non-empty text is sent and the claim screen finishes.
        waitFor(claim::isFinishing);
        assertEquals(claim.getString(R.string.message_send_claim_complete), ShadowToast.getTextOfLatestToast());
        // The server keeps claims in order: the first one sent has claimtype 4 and no text, the
        // typed one has claimtype 0 and its text.
        JSONArray claims = getAd(1016).getJSONArray("claim");
        assertEquals(2, claims.length());
        assertEquals(4, claims.getJSONObject(0).getInt("claimtype"));
        assertEquals(0, claims.getJSONObject(1).getInt("claimtype"));
        assertEquals("Photos are of another phone", claims.getJSONObject(1).getString("txt"));
    }

    @Test
    public void offerMyPriceSendsThePriceAndOpensTheChat() throws Exception {
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1017);
        ad.findViewById(R.id.btn_offer_my_price).performClick();
        // next is used rather than started because the same intent is needed later for
        // receiveResult.
        Intent intent = next(ad);
        ActivityOfferMyPrice offer = Robolectric.buildActivity(ActivityOfferMyPrice.class, intent).setup().visible().get();
        assertEquals("Gaming laptop Lenovo Legion", text(offer, R.id.title_ad));
        ((TextView) offer.findViewById(R.id.edit_price)).setText("90000");
        tap(offer, R.string.label_send_offer);
        waitFor(offer::isFinishing);
        // The offer screen finishes with the result code the ad screen defines for a completed
        // offer.
        assertEquals(ActivityDescriptionAd.RESULT_CODE_OFFER_MY_PRICE_COMPLETE, shadowOf(offer).getResultCode());
        // The two activities were built separately, so the offer's result is handed to the ad
        // screen through its shadow, and the ad screen then starts the chat.
        shadowOf(ad).receiveResult(intent, shadowOf(offer).getResultCode(), null);
        assertEquals(ActivityChat.class.getName(), next(ad).getComponent().getClassName());
        // The owner sees the offer in today's statistics.
        signIn("shop@market.example", "shop");
        // After signing in as the owner, the seven-day points end with today at index 6, whose
        // mess count holds the offer.
        JSONArray points = new JSONArray(reply(h -> ManagerNet.responseAdGetStatPoints(h, 1017, 7)));
        assertEquals(1, points.getJSONObject(6).getInt("mess"));
    }

    @Test
    public void offerForAnAdMissingFromStorageIsRefused() throws Exception {
        // The intent carries only an ad id that local storage lacks, so sending shows the
        // not-found toast.
        ActivityOfferMyPrice offer = Robolectric.buildActivity(ActivityOfferMyPrice.class,
                new Intent().putExtra("ad_server_id", 9999L)).setup().visible().get();
        ((TextView) offer.findViewById(R.id.edit_price)).setText("90000");
        tap(offer, R.string.label_send_offer);
        assertEquals(offer.getString(R.string.message_error_found_ad), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryOfAnAdFromAChatOpensItsFeedThoughTheCategoryIsNotStored() throws Exception {
        cityAnsweredBefore();
        ActivityMain main = Launcher.launch();
        tapFeedAd(main, 1017);
        // The intent the main screen sent is reused, marked as opened from a chat and stripped of
        // the main-screen extra.
        Intent intent = next(main).putExtra(ActivityDescriptionAd.TAG_OPEN_FROM_CHAT, true);
        intent.removeExtra("open_from_activity_main");
        // Deleting every stored category means the screen cannot find the ad's category locally.
        new Delete().from(Category.class).execute();
        ActivityDescriptionAd ad = Robolectric.buildActivity(ActivityDescriptionAd.class, intent).setup().visible().get();
        ad.findViewById(R.id.title_category).performClick();
        Intent feed = next(ad);
        assertEquals(ActivityMain.class.getName(), feed.getComponent().getClassName());
        // The feed intent still carries the ad's category id, which the test takes from the stub
        // store.
        assertEquals(Store.get().ads.get(1017L).category, feed.getLongExtra("key_category", 0));
    }

    @Test
    public void statisticsShowThePointsOfTheChosenPeriodInTheChart() throws Exception {
        signIn("seller@market.example", "seller");
        // These calls are made under another account before the owner signs in. With the two
        // messages added below, they give today one view, one phone look, one message and one
        // call.
        getAd(1025);
        reply(h -> ManagerNet.responseAdGetPhone(h, 1025));
        // Today Anna also writes about it and calls.
        ChatRoutes.addMessage(2, 1, 1025, 0, "Is it still on?");
        ChatRoutes.addMessage(2, 1, 1025, 1, "Video call").open = false;
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1025);
        // The more button opens the owner's panel, and the period row there starts
        // ActivityPeriods.
        ad.findViewById(R.id.btn_another).performClick();
        assertTrue(shown(ad, R.id.container_active));
        tap(ad, R.string.title_period);
        ActivityPeriods periods = started(ad, ActivityPeriods.class);
        Spinner spinner = periods.findViewById(R.id.spinner_period);
        // Two periods are offered, and the first is shown on opening.
        assertEquals(2, spinner.getAdapter().getCount());
        LineChart chart = periods.findViewById(R.id.chart);
        waitFor(() -> chart.getData() != null);
        assertEquals("Last 7 days", text(periods, R.id.title_period));
        // One x label per day of the chosen period.
        assertEquals(7, chart.getXAxis().getLabels().length);
        // Views, phone looks, chat messages and calls: today (the last point) has one of each.
        assertEquals(4, chart.getData().getDataSetCount());
        // Index 6 is the last of seven points, that is today, and every series holds 1 there.
        for (int i = 0; i < 4; i++)
            assertEquals(1f, ((LineDataSet) chart.getData().getDataSets().get(i)).getEntryForIndex(6).getY(), 0);
        spinner.setSelection(1);
        // Choosing the second period redraws the chart with 30 labels.
        waitFor(() -> chart.getXAxis().getLabels().length == 30);
        assertEquals("Last 30 days", text(periods, R.id.title_period));
    }

    @Test
    public void refreshWithNoPeriodLeavesNoProgressOpen() throws Exception {
        openAd(1017);
        // With every Period row deleted, refresh has no period to load.
        new Delete().from(Period.class).execute();
        ActivityPeriods periods = Robolectric.buildActivity(ActivityPeriods.class,
                new Intent().putExtra("ad_server_id", 1017L)).setup().visible().get();
        tap(periods, R.string.label_refresh);
        // Passes when no dialog was ever shown, or when the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mapShowsTheAdAndMeAndRecentresOnEach() throws Exception {
        // The first run's city (Moscow) is my location.
        ActivityMain main = Launcher.launch();
        tapFeedAd(main, 1017);
        ActivityDescriptionAd ad = started(main, ActivityDescriptionAd.class);
        ViewGroup locations = ad.findViewById(R.id.container_locations);
        waitFor(() -> locations.getChildCount() == 1);
        locations.getChildAt(0).performClick();
        ActivityLocation map = started(ad, ActivityLocation.class);
        // The map arrives through an asynchronous callback, and the array holds it for the wait.
        GoogleMap[] m = {null};
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        m[0] = googleMap;
                    }
                });
        waitFor(() -> m[0] != null);
        assertEquals("Gaming laptop Lenovo Legion", text(map, R.id.title_action_bar));
        // The camera starts on the ad's location.
        assertEquals(new LatLng(55.838, 37.525), m[0].getCameraPosition().target);
        map.findViewById(R.id.btn_my_location).performClick();
        // The my-location button moves the camera to the first-run city's point, and the address
        // title moves it back to the ad.
        assertEquals(new LatLng(55.7558, 37.6173), m[0].getCameraPosition().target);
        map.findViewById(R.id.title_adress).performClick();
        assertEquals(new LatLng(55.838, 37.525), m[0].getCameraPosition().target);
    }

    @Test
    public void shareOffersTheNetworksWithTheAdsLink() throws Exception {
        ActivityDescriptionAd ad = openAd(1017);
        ad.findViewById(R.id.btn_share).performClick();
        assertTrue(shown(ad, R.id.container_share));
        // The share row opens a view intent whose address carries the ad's page path.
        tap(ad, R.string.label_vk);
        Intent share = next(ad);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertTrue(share.getDataString(), share.getDataString().contains("/ad/1017.html"));
    }

    @Test
    public void ownerMarksTheAdSoldThenDeletesIt() throws Exception {
        signIn("user@market.example", "secret");
        ActivityDescriptionAd ad = openAd(1025);
        ad.findViewById(R.id.btn_another).performClick();
        // Marking the ad sold is checked by the status title on screen and by the server's status
        // value of 2.
        tap(ad, R.string.label_sold);
        waitFor(() -> text(ad, R.id.title_ad_status).equals(ad.getString(R.string.title_buyer_complete)));
        assertEquals(2, getAd(1025).getJSONObject("ad").getInt("status"));
        ad.findViewById(R.id.btn_another).performClick();
        assertTrue(shown(ad, R.id.container_sales));
        // Deleting finishes the screen with result code 250, and the server's status becomes 3.
        tap(ad, R.string.label_delete);
        waitFor(ad::isFinishing);
        assertEquals(250, shadowOf(ad).getResultCode());
        assertEquals(3, getAd(1025).getJSONObject("ad").getInt("status"));
    }
}
