/*
 * Robolectric tests that drive the order screens through their views the way a user would, and
 * then check both the visible text and what the server now reports. openMyOrders and openOrder
 * walk the navigation: sign in, launch the main screen, open the drawer entry, pick a tab, tap a
 * row. started and nextStarted turn the next intent the app queues into a built activity. rows
 * lays out a list so its rows exist. scan makes a scanner app resolvable and returns its result.
 * Server state is read back through the app's own ManagerNet and ManagerJSONParsing calls in
 * serverOrder. Results that arrive later are awaited with the inherited waitFor.
 */
package orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;
import com.mifors.akano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import activity.ActivityConfirmPayment;
import activity.ActivityDescriptionAd;
import activity.ActivityMain;
import activity.ActivityMyOrders;
import activity.ActivityOrder;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import model.OrderMy;
import utils.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: my orders, an order, the seller's code, cancelling, fast activation from the main
 * screen's QR button and buying online. Seed orders (stub-data.json): 501 user 1 buys 1016 from
 * user 2 (prepaid, code 48213975), 502 user 2 buys 1025 from user 1 (prepaid, code 73150624), 503
 * user 1 bought 1020 (done), 504 user 3 bought 1005 from user 1 (cancelled), 505 user 1 waits to
 * pay online for 1015.
 */
public class OrdersTest extends AppTestBase {

    /**
     * Main screen of the current test, set by openMyOrders or by the test itself; scan(String)
     * reads it, so a test must launch the app before scanning.
     */
    private ActivityMain main;

    /** Signs in, starts the app and opens "Deals" from the drawer; waits for both lists. */
    private ActivityMyOrders openMyOrders(String login, String password) throws Exception {
        signIn(login, password);
        main = Launcher.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening without animation leaves the drawer fully open at once, so the menu entry can be
        // triggered straight away.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.deals, 0);
        // The drawer runs the entry once it has slid shut; it slides as it is drawn, frame by frame.
        View root = main.getWindow().getDecorView();
        // Each pass advances the main looper by one 16 ms frame and draws the whole window into a
        // throwaway bitmap, which moves the closing slide on; the loop stops once the drawer is no
        // longer visible.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
        // The deals entry must have started ActivityMyOrders; started asserts that class and
        // builds the screen.
        ActivityMyOrders orders = started(main, ActivityMyOrders.class);
        // Both lists are filled from the server, so the wait holds until each shows at least one
        // row; rows read too early would come back empty.
        waitFor(() -> !rows(orders, R.id.container_buy).isEmpty() && !rows(orders, R.id.container_sales).isEmpty());
        return orders;
    }

    /** Opens my orders, picks the tab and taps the row of the order; returns the order screen. */
    private ActivityOrder openOrder(String login, String password, int tab, long orderId) throws Exception {
        // Tab 0 is the buyer's list and any other tab the seller's list, matching the container
        // chosen below.
        ActivityMyOrders orders = openMyOrders(login, password);
        ((TabLayout) orders.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Row tags hold the order id as a Long, and the long parameter boxes to Long, so equals
        // matches; an int literal such as 501 is widened before boxing.
        for (View row : rows(orders, tab == 0 ? R.id.container_buy : R.id.container_sales))
            if (row.getTag().equals(orderId)) row.performClick();
        // Only the matching row was clicked, so the next intent opens that order.
        return started(orders, ActivityOrder.class);
    }

    @Test
    public void myOrdersShowBothRolesSortedAndResortByPrice() throws Exception {
        // User 1 appears on both sides: buyer in 501 and 503 and seller in 502 and 504.
        ActivityMyOrders orders = openMyOrders("user@market.example", "secret");
        // By the date of the last status, earliest first; the seller sees the sum less the 5 % commission.
        assertEquals("[Office chair 6000.00 Paid, Xiaomi Redmi Note 11 12000.00 Prepaid, Samsung Galaxy S22 48000.00 In progress]",
                describe(rows(orders, R.id.container_buy)).toString());
        assertEquals("[Toyota Corolla 2010 532000.00 Cancelled, Math tutoring 950.00 Prepaid]",
                describe(rows(orders, R.id.container_sales)).toString());
        // Order 501's last status came at 12:30, a time past noon.
        for (View r : rows(orders, R.id.container_buy))
            if (r.getTag().equals(501L)) assertTrue(text(r, R.id.title_date), text(r, R.id.title_date).endsWith("12:30"));

        // The sort option tagged "1" re-sorts the buyer list by price from highest to lowest:
        // 48000.00, 12000.00, 6000.00, which reverses the date order checked above.
        orders.findViewById(R.id.container_dialog_sort).findViewWithTag("1").performClick();
        assertEquals("[Samsung Galaxy S22 48000.00 In progress, Xiaomi Redmi Note 11 12000.00 Prepaid, Office chair 6000.00 Paid]",
                describe(rows(orders, R.id.container_buy)).toString());
    }

    @Test
    public void theBuyerSeesStagesPartnerBannerTimerCodeAndItsQr() throws Exception {
        // Order 501 is user 1's prepaid purchase, so it is found on the buying tab.
        ActivityOrder order = openOrder("user@market.example", "secret", 0, 501);
        // Only the hour is fixed at 47, so minutes and seconds match any two digits; the wait also
        // covers loading the order.
        waitFor(() -> text(order, R.id.timer_text).matches("Time left: 47:\\d\\d:\\d\\d to complete the deal"));
        assertEquals("Order No. 501", text(order, R.id.order_id));
        assertEquals("The order is prepaid.", text(order, R.id.order_comment));
        assertEquals("Prepaid", text(order, R.id.order_overall));
        assertEquals("12000.0", text(order, R.id.order_calculation_overall));
        assertEquals("Anna Smirnova", text(order, R.id.title_name_cubable).trim());
        assertEquals("Online", text(order, R.id.title_online_cubable));
        assertEquals(R.drawable.shape_circle_green, shadowOf(((ImageView) order.findViewById(R.id.avatar_indicator)).getDrawable()).getCreatedFromResId());
        assertEquals("Xiaomi Redmi Note 11", text(order, R.id.title_ad));
        assertEquals("26.05.2025", text(order, R.id.title_date_created_ad));
        // The buyer of a prepaid order gets no cancel button, unlike the seller in
        // theSellerCancelsAnOrder.
        assertEquals(View.GONE, order.findViewById(R.id.btn_cancel_order).getVisibility());
        // The seed code 48213975 is shown split into two groups of four, 4821 and 3975, after the
        // prefix.
        assertEquals("akano - 4821 - 3975", text(order, R.id.title_code));

        // The buyer's QR button reveals a panel with the code rendered as a QR image.
        order.findViewById(R.id.btn_qr_code_buyer).performClick();
        assertEquals(View.VISIBLE, order.findViewById(R.id.container_qr).getVisibility());
        Bitmap qr = ((BitmapDrawable) ((ImageView) order.findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        // Pixels are copied as ARGB ints with a row stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Decoding with ZXing's reader proves the image carries the prefix and both groups,
        // separated by spaces rather than dashes.
        assertEquals("akano 4821 3975", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
    }

    @Test
    public void aPartnerWithoutAvatarShowsThePlaceholder() throws Exception {
        // The seller account on its buying tab opens order 502, where the partner is user 1.
        ActivityOrder order = openOrder("seller@market.example", "seller", 0, 502);
        // The partner's name arrives with the order, so waiting for it makes sure the avatar below
        // has been set from loaded data.
        waitFor(() -> "Ivan Petrov".equals(text(order, R.id.title_name_cubable).trim()));
        assertEquals(R.drawable.placeholder_seller, shadowOf(((ImageView) order.findViewById(R.id.img_avatar)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theSellersWrongCodeCostsAnAttemptAndTheRightOneCompletesTheDeal() throws Exception {
        // On its sales tab user 1 is the seller of order 502, whose code is 73150624.
        ActivityOrder order = openOrder("user@market.example", "secret", 1, 502);
        // The seller sees the 5 % commission the buyer list takes off the sum.
        assertEquals("5.0 %", text(order, R.id.comission));
        EditText code = order.findViewById(R.id.input_code);
        // A code other than 73150624 is refused by the server, which spends one attempt and
        // reports how many remain.
        code.setText("11112222");
        order.findViewById(R.id.btn_activate_code).performClick();
        waitFor(() -> "Wrong code. Two attempts left.".equals(latestDialogMessage()));
        // The error dialog has to be closed before the next try, or latestDialogMessage would
        // still report it.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        code.setText("73150624");
        // The field formats the eight digits as they are entered: 73150624 shows as "7315 - 0624".
        assertEquals("7315 - 0624", code.getText().toString());
        order.findViewById(R.id.btn_activate_code).performClick();
        // A correct code closes the screen; its result code tells the orders list to update.
        waitFor(order::isFinishing);
        assertEquals("The code was activated.", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityMyOrders.RESULT_CODE_UPDATE_ORDER, shadowOf(order).getResultCode());
        // Reading the order back from the server shows that the status change was stored there,
        // not only shown.
        assertEquals(OrderMy.DEALHISTORY_TYPE_TAKED, serverOrder(502).getStatus());
    }

    @Test
    public void theSellerScansAnAdLinkAndThatAdOpens() throws Exception {
        ActivityOrder order = openOrder("user@market.example", "secret", 1, 502);
        // A scanned ad link ends in the ad id; 1003 is taken from its end and passed on to the ad
        // screen.
        scan(order, R.id.btn_qr_code_seller, "https://www.akano.example/ad/1003");
        // nextStarted skips the scanner intent and returns the app's own next screen.
        assertEquals(1003L, nextStarted(order).getLongExtra("current_ad_id", 0));
    }

    @Test
    public void theSellerCancelsAnOrder() throws Exception {
        ActivityOrder order = openOrder("user@market.example", "secret", 1, 502);
        // For the seller of a prepaid order the cancel button is shown and acts without a
        // confirmation dialog.
        order.findViewById(R.id.btn_cancel_order).performClick();
        waitFor(order::isFinishing);
        assertEquals("The order was cancelled.", ShadowToast.getTextOfLatestToast());
        // The server now holds the order as deleted.
        assertEquals(OrderMy.DEALHISTORY_TYPE_DELETED, serverOrder(502).getStatus());
    }

    @Test
    public void fastActivationFromTheMainQrButtonCountsWrongCodesThenOpensTheOrder() throws Exception {
        signIn("user@market.example", "secret");
        main = Launcher.launch();
        // The main screen's QR button treats the scan as an order code: prefix plus two groups of
        // four digits; 0000 0000 matches no order.
        scan("akano 0000 0000");
        waitFor(() -> "Wrong code. Two attempts left.".equals(latestDialogMessage()));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        scan("akano 7315 0624");
        waitFor(() -> "The code was activated.".equals(latestDialogMessage()));
        // The negative button of the success dialog opens the activated order rather than just
        // closing.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = nextStarted(main);
        // The order found by code 73150624 is 502, passed under KEY_ORDER_ID.
        assertEquals(502L, next.getLongExtra(ActivityOrder.KEY_ORDER_ID, 0));
        // The intent has already been taken from the queue by nextStarted, so the screen is built
        // from it directly instead of through started.
        ActivityOrder order = Robolectric.buildActivity(ActivityOrder.class, next).setup().get();
        // After activation the order shows as paid with a received-item comment.
        assertEquals("Paid", text(order, R.id.order_overall));
        assertEquals("The item was received.", text(order, R.id.order_comment));
    }

    @Test
    public void fastActivationTellsABlockedUserSo() throws Exception {
        // User 3 is signed in; per the test name this account is blocked, so even a valid code
        // gives the failure dialog.
        signIn("shop@market.example", "shop");
        main = Launcher.launch();
        scan("akano 7315 0624");
        waitFor(() -> "Could not activate the order.".equals(latestDialogMessage()));
    }

    @Test
    public void buyingOnlineOpensAnUnpaidOrderAndEndsOnTheWaitingPage() throws Exception {
        // The feed lists every region's ads.
        cityAnsweredBefore();
        signIn("user@market.example", "secret");
        main = Launcher.launch();
        GridView grid = main.findViewById(R.id.container_search_items);
        ListAdapter feed = grid.getAdapter();
        // The adapter position of ad 1015 is searched; performItemClick needs a row view, so
        // getView builds one.
        for (int i = 0; i < feed.getCount(); i++)
            if (((SearchItem) feed.getItem(i)).getId() == 1015) grid.performItemClick(feed.getView(i, null, grid), i, feed.getItemId(i));
        ActivityDescriptionAd ad = started(main, ActivityDescriptionAd.class);
        // Ad 1015 offers online payment, so its buy-online button is visible.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.btn_buy_online).getVisibility());
        ad.findViewById(R.id.btn_buy_online).performClick();
        // Buying online starts the payment screen for a result, so the intent is taken from the
        // for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(ad).getNextStartedActivityForResult();
        ActivityConfirmPayment pay = Robolectric.buildActivity(ActivityConfirmPayment.class, started.intent).setup().get();

        pay.findViewById(R.id.btn_confirm).performClick();
        WebView web = pay.findViewById(R.id.web_view);
        // Confirming asks the server for a payment page; its address is loaded into the WebView
        // once the reply is in.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String serviceUrl = shadowOf(web).getLastLoadedUrl();
        // The WebView loads nothing here: the page is fetched as it would, and the client is told
        // of each page it would start.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, serviceUrl, null);
        // The fetched page must contain a url= value; the pattern takes everything after it up to
        // the next double quote as the page that would load next.
        Matcher refresh = Pattern.compile("url=([^\"]+)").matcher(fetch(serviceUrl));
        assertTrue(refresh.find());
        // Reporting that next page as started is what makes the app show the processing dialog.
        client.onPageStarted(web, refresh.group(1), null);
        assertEquals("Payment is being processed.", latestDialogMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(pay::isFinishing);
        assertEquals(ActivityConfirmPayment.RESULT_UPDATE, shadowOf(pay).getResultCode());

        // The greedy .*order= removes everything through the last "order=", leaving the id: an
        // address ending in "order=42" gives 42.
        OrderMy opened = serverOrder(Long.parseLong(serviceUrl.replaceAll(".*order=", "")));
        assertEquals(1015, opened.getProductId());
        // The new order belongs to ad 1015 and waits for online payment, like seed order 505.
        assertEquals(OrderMy.DEALHISTORY_TYPE_ONLINEWAIT, opened.getStatus());
    }

    // region helpers

    /** Taps the main screen's QR button and hands back the scanner app's result, as Android would. */
    private void scan(String contents) {
        // Uses the field main, so launching the app must come first.
        scan(main, R.id.btn_qr_code, contents);
    }

    /** Taps the screen's QR button and hands back the scanner app's result. */
    private static void scan(Activity screen, int button, String contents) {
        // Registering a default handler for the ZXing SCAN intent makes IntentIntegrator see a
        // scanner installed and start it, rather than asking to install one.
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.isDefault = true;
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scanIntent, scanner);
        // The tap must start the scan; the request is then taken from the for-result queue.
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The request code shows that the start came from IntentIntegrator, which handles the
        // matching result.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        // SCAN_RESULT and SCAN_RESULT_FORMAT are the extras IntentIntegrator reads from the
        // scanner's reply.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /**
     * Takes the app's next started screen, asserts its class and builds that activity through
     * create, start and resume.
     */
    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent next = nextStarted(from);
        // Comparing class names fails the test if the app opened a different screen than expected.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The next screen of the app the activity starts (not the scanner, not a permission request). */
    private static Intent nextStarted(Activity from) {
        // A one-element array lets the lambda keep the intent it drew from the queue.
        Intent[] next = {null};
        // Each call removes one intent from the queue, so intents belonging to another package are
        // dropped for good. An intent with no package set, as for an explicit component, counts as
        // the app's own.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && (next[0].getPackage() == null || next[0].getPackage().equals(from.getPackageName())));
        return next[0];
    }

    /** The rows a list shows, laid out as on a phone. */
    private static List<View> rows(Activity a, int containerId) {
        // The row list inside the given container is found by the shared recycler_items id.
        RecyclerView rv = a.findViewById(containerId).findViewById(R.id.recycler_items);
        // A fixed 480 by 2000 px layout makes the RecyclerView bind view holders; a position
        // outside that area has no holder, and reading its itemView would throw a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // Rows come back in adapter order, which is the order the list shows.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    /**
     * Each row gives "title price status", for example "Office chair 6000.00 Paid", so whole lists
     * compare as one string.
     */
    private static List<String> describe(List<View> rows) {
        List<String> result = new ArrayList<>();
        for (View r : rows)
            result.add(text(r, R.id.title_theme) + " " + text(r, R.id.title_price) + " " + text(r, R.id.title_is_publish));
        return result;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the latest dialog is a support AlertDialog; callers use it only after
     * latestDialogMessage has found one.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null until the latest dialog is a showing AlertDialog, so waitFor keeps waiting; the
     * text comes from the standard android.R.id.message view.
     */
    private static String latestDialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? text(d.getWindow().getDecorView(), android.R.id.message) : null;
    }

    /** The order as the server now gives it to the signed-in user, read by the app's parser. */
    private static OrderMy serverOrder(long id) {
        // A one-element array lets the handler hand back the parsed order.
        OrderMy[] order = {null};
        ManagerNet.responseGetOrder(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The reply bytes are parsed for the signed-in user's id, the same way the app
                    // parses them.
                    order[0] = ManagerJSONParsing.parseOrder((byte[]) msg.obj, ManagerApplication.getInstance().getUserPaspId());
                } catch (Exception e) {
                    // A parse failure becomes an AssertionError, so the test fails with its cause
                    // instead of waiting with nothing set.
                    throw new AssertionError(e);
                }
            }
        }, id);
        // Blocks until the reply has been handled.
        waitFor(() -> order[0] != null);
        return order[0];
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes the whole stream a single token; an empty body would throw
            // NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    // endregion
}
