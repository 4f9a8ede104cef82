/*
 * Robolectric tests that drive the ad editor through its real views and check the result on the
 * in-process server that stubserver.Store keeps. Each test signs in, launches the main screen and
 * opens the editor from the drawer or from the own-ads list. It fills the editor's steps by
 * tapping and typing, hands back the results of the screens the editor starts, and then calls
 * synced, which waits until ManagerNet's static savingAd is cleared before reading Store's record
 * of the ad. Helpers also play the part of other apps: the camera and gallery write JPEG files,
 * the connectivity service is switched on or off, and Picasso answers preview requests. Most tests
 * call synced right after opening the editor, because the first save gives the ad the server id
 * that later lookups use.
 */
package newad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mifors.akano.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestHandler;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import activity.ActivityChooseCategory;
import activity.ActivityLocationSuggestion;
import activity.ActivityMain;
import activity.ActivityMyListAd;
import activity.ActivityNewAd;
import activity.ActivityNewAdEditMedia;
import interfaces.InterfaceItemNewAd;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerNet;
import model.Ad;
import model.Contur;
import stubserver.Store;
import ui.ItemFilterAdatrGroup;
import ui.ItemNewAdAttr;
import ui.ItemNewAdAttrNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the ad editor (ActivityNewAd, ActivityChooseCategory, ActivityNewAdEditMedia) and ManagerNet's save chain. */
public class NewAdTest extends AppTestBase {

    /**
     * Set by fromDrawer and used only there; the drawer's screens are built from the intents this
     * activity started, so it has to be the screen that was launched.
     */
    private ActivityMain main;

    /** Signs in as user 1, starts the app and taps a drawer entry (online or not); returns the screen it starts. */
    private <T extends Activity> T fromDrawer(int itemId, Class<T> cls, boolean online) throws Exception {
        signIn("user@market.example", "secret");
        main = Launcher.launch();
        // A new ad starts in the first run's city (api-mylocation), whose reply may come after the feed's.
        waitFor(() -> Contur.getMyLocation(true) != null);
        // The network is switched off only after the location has arrived, so an offline editor
        // still has its starting city but cannot reach the server.
        if (!online) network(false);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening and closing without animation lets the menu action, the close and the started
        // intent all happen before open() reads that intent.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // The entry runs once the drawer has closed; the closing is not animated here.
        drawer.closeDrawer(GravityCompat.START, false);
        // This comes after closeDrawer because the intent exists only once the entry has run.
        return open(main, cls);
    }

    /** Builds the screen that `from` started. */
    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // setup() runs create, start and resume (plus restoring state when a Bundle is given, as
        // in the recreation test), and visible() attaches the window so that clicks, layouts and
        // visibility checks behave as on screen.
        return Robolectric.buildActivity(cls, startedIntent(from, cls)).setup().visible().get();
    }

    /** Hands the result of a finished screen back to the one that started it, as Android does. */
    private static void handBack(Activity from, Activity done) {
        // A screen sets its result only when it finishes, so this check fails early rather than
        // handing back an empty result.
        assertTrue(done.isFinishing());
        // Robolectric matches the result to its request code through the intent the caller
        // started, which is the intent the finished screen was built with.
        shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Opens the editor from the drawer's "add ad". */
    private ActivityNewAd openNewAd() throws Exception {
        return fromDrawer(R.id.add_ad, ActivityNewAd.class, true);
    }

    /** Switches the device's network as Android does, and sends its connectivity broadcast. */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are set to the same state. Each pass also marks its network as
        // active, so Wi-Fi ends up as the active network.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(cm).setNetworkInfo(type, info);
            shadowOf(cm).setActiveNetworkInfo(info);
        }
        // The app learns of the change only through this broadcast; the trivial waitFor after it
        // lets the receivers and whatever they post run before the test goes on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> true);
    }

    /** Like waitFor, but lets the clock run too (animations, delayed messages). */
    private static void waitInTime(Callable<Boolean> condition) {
        waitFor(() -> {
            // Each poll moves the main looper's clock forward by 300 ms before checking, so
            // delayed posts and image loads get to run. A condition that depends on them would
            // never become true under plain waitFor.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.call();
        });
    }

    private static Ad ad(ActivityNewAd a) {
        // The editor has no getter for its ad, so the private field is read by reflection; it is
        // the editor's current ad object.
        return ReflectionHelpers.getField(a, "currentAd");
    }

    /** Waits until ManagerNet's save chain has ended; returns the server's copy of the editor's ad. */
    private static Store.Ad synced(ActivityNewAd a) {
        // Both conditions are needed: savingAd is also null before a save has started, and only a
        // cleared local-draft flag shows that the first save got its reply and the ad has a server
        // id.
        waitFor(() -> ReflectionHelpers.getStaticField(ManagerNet.class, "savingAd") == null && !ad(a).isLocalDraft());
        // Store keeps one live record per server id, and later saves change it in place. Tests can
        // therefore keep a returned record and assert on it again after further taps.
        return Store.get().ads.get(ad(a).getServerId());
    }

    /** The first view under root (root included) that matches. */
    private static View find(View root, Predicate<View> match) {
        // Depth-first search in pre-order: the root is tested before its children, and children
        // are tested in index order.
        if (match.test(root)) return root;
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once
        // without a cast.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    private static View text(View root, String text) {
        // The whole shown text must be equal, so a label that only contains the wanted words does
        // not match; the result is null when nothing matches.
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the row or button that shows this text. */
    private static void click(View root, String label) {
        // The matched TextView usually has no listener of its own, so the loop climbs its parents
        // until it reaches the row or button that handles the click.
        View v = text(root, label);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        waitFor(() -> true);
    }

    private static AlertDialog dialog() {
        // Waiting for isShowing as well as a non-null dialog makes sure the list or buttons used
        // next belong to a dialog that is actually on screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks a row of the editor's list dialog (FragmentDialogNewAd). */
    private static void pick(View row, int position) {
        row.performClick();
        // The view argument is null and the id equals the position; the dialog's item listener
        // receives this position as the picked index.
        dialog().getListView().performItemClick(null, position, position);
        waitFor(() -> true);
    }

    /** Opens the category picker from the editor, walks the given rows and hands its result back. */
    private static void chooseCategory(ActivityNewAd a, String... path) {
        click(a.findViewById(R.id.newad_main), a.getString(R.string.newad_category));
        // The category row starts ActivityChooseCategory, and this builds it from that started
        // intent.
        ActivityChooseCategory chooser = open(a, ActivityChooseCategory.class);
        // Each label is tapped in turn on the chooser's decor view. The last tap must finish the
        // chooser, because handBack asserts that it is finishing.
        for (String row : path) click(chooser.getWindow().getDecorView(), row);
        handBack(a, chooser);
    }

    private static <T extends View> T row(ActivityNewAd a, Class<T> cls, String title) {
        ViewGroup attrs = a.findViewById(R.id.newad_container_attrs);
        for (int i = 0; i < attrs.getChildCount(); i++) {
            View v = attrs.getChildAt(i);
            // Attribute rows are matched by the title of their attribute; other rows, such as the
            // Comfort group, are matched by any TextView under them that shows the title.
            if (cls.isInstance(v) && (v instanceof InterfaceItemNewAd ? ((InterfaceItemNewAd) v).getAdatr().getTitle().equals(title) : text(v, title) != null))
                return cls.cast(v);
        }
        return null;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps a button of the editor and waits for the save it starts; returns the server's copy. */
    private static Store.Ad tap(ActivityNewAd a, int id) {
        // The save that the button starts runs asynchronously, so the server's copy is read only
        // after synced sees the chain end.
        a.findViewById(id).performClick();
        return synced(a);
    }

    /** The attribute values the server keeps for the ad, "atr=value " each. */
    private static String values(Store.Ad ad) {
        StringBuilder b = new StringBuilder();
        // Every pair is followed by a space, trailing one included, which is why expected strings
        // such as "101=2 " end in a space.
        for (Store.AtrValue v : ad.adatr) b.append(v.atr).append('=').append(v.value).append(' ');
        return b.toString();
    }

    /** Title and price on the main step. */
    private static void title(ActivityNewAd a, String title, String price) {
        type(a.findViewById(R.id.newad_main), R.id.input_name, title);
        type(a.findViewById(R.id.newad_main), R.id.input_cost, price);
    }

    // region other apps: camera, gallery, the cropper stand-in and the video host's pictures

    /** Lets the camera app be found and the storage be used, as a user who allowed both. */
    private static void installCamera() {
        // On a device the public Pictures folder lies in the external storage, where the FileProvider looks.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the folders of the first test that used it in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The intent resolves only if a ResolveInfo is registered for ACTION_IMAGE_CAPTURE.
        // Granting the three permissions up front means no permission request comes between the
        // tap and the started capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void write(OutputStream out, int w, int h, int colour) throws Exception {
        // A solid-colour bitmap of the requested size is enough: later checks only look at the
        // dimensions and the gallery entries it produces.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        // The stream is closed in finally, so the file is complete and released even if compress
        // throws.
        try {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }

    /** Taps the sheet's camera row; the camera app writes its picture where the request asks and answers OK. */
    private static void camera(Activity a, int row, int w, int h) throws Exception {
        a.findViewById(row).performClick();
        // The sheet row has to start a capture intent; the assertion fails if it started anything
        // else.
        Intent take = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The picture goes to the EXTRA_OUTPUT Uri through the content resolver, as a camera app
        // would write it.
        write(a.getContentResolver().openOutputStream((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), w, h, Color.RED);
        // The result data is null because a camera that was given EXTRA_OUTPUT returns its picture
        // in that file, not in the result intent.
        shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
    }

    /** Taps the sheet's gallery row; the gallery app answers with a picture of its own. */
    private static void gallery(Activity a, int w, int h) throws Exception {
        a.findViewById(R.id.newad_addmedia_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The nanoTime suffix gives every pick a new file name, so two picks in one test never
        // overwrite each other.
        File f = new File(a.getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        write(new FileOutputStream(f), w, h, Color.BLUE);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Runs the cropper stand-in the screen started and hands its result back. */
    private static void crop(Activity a) {
        handBack(a, open(a, CropImageActivity.class));
    }

    /** Runs the picture screen the editor opened, taps one of its actions and hands its result back. */
    private static void openCell(ActivityNewAd a, int cell, int action) throws Exception {
        ((ViewGroup) a.findViewById(R.id.newad_grid_row1)).getChildAt(cell).performClick();
        ActivityNewAdEditMedia media = open(a, ActivityNewAdEditMedia.class);
        media.findViewById(action).performClick();
        // The edit action starts the cropper from the media screen. Its result has to reach the
        // media screen before the media screen's own result is handed to the editor.
        if (action == R.id.newad_media_edit) crop(media);
        handBack(a, media);
    }

    /** The video host's preview pictures (i.ytimg.com), answered in the test. */
    private static void installVideoHost() {
        RequestHandler host = new RequestHandler() {
            @Override
            public boolean canHandleRequest(com.squareup.picasso.Request data) {
                // Requests for any other host still go to Picasso's built-in handlers.
                return "i.ytimg.com".equals(data.uri.getHost());
            }

            @Override
            public Result load(com.squareup.picasso.Request request, int networkPolicy) {
                // Every preview is answered with a blank 480×360 bitmap marked as loaded from the
                // network, so nothing leaves the test process.
                return new Result(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        };
        // Replacing the static singleton makes every Picasso.with call in the app use this
        // instance; it has to be done before the editor loads a preview.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton",
                new Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(host).build());
    }

    // endregion

    @Test
    public void newAdDraftGetsItsServerId() throws Exception {
        ActivityNewAd a = openNewAd();
        // The draft is saved as soon as the editor opens. The server's record is expected to
        // belong to user 1 with status 0, and the local ad to carry a server id.
        Store.Ad onServer = synced(a);
        assertEquals(1, onServer.usr);
        assertEquals(0, onServer.status);
        assertFalse(ad(a).isLocalDraft());
    }

    @Test
    public void categoryBringsItsAttributeRows() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        // Three rows walk the category tree down to its leaf, whose attribute rows the editor then
        // adds.
        chooseCategory(a, "Transport", "Cars", "Passenger cars");
        assertEquals("Passenger cars", text(a, R.id.newad_category));

        ItemNewAdAttr brand = row(a, ItemNewAdAttr.class, "Brand");
        ItemNewAdAttr model = row(a, ItemNewAdAttr.class, "Model");
        pick(brand, 0);
        assertEquals("Toyota", ((TextView) brand.findViewById(R.id.newad_title_select)).getText().toString());
        // The model list depends on the brand: choosing Toyota (row 0) fills the model row with
        // Camry and Corolla.
        assertEquals(Arrays.asList("Camry", "Corolla"), model.getItems());
        pick(model, 1);
        // Clear on the brand also clears the model that depends on it.
        brand.performClick();
        // The brand dialog's neutral button clears the value, and the dependent model row is
        // expected to be cleared with it.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true);
        assertNull(brand.getValue());
        assertNull(model.getValue());
        // Picking again restores brand 0 and model 0, which reach the server as 101=1 and 102=11.
        pick(brand, 0);
        pick(model, 0);

        ItemNewAdAttrNumber year = row(a, ItemNewAdAttrNumber.class, "Year");
        EditText yearInput = year.findViewById(R.id.input_number);
        yearInput.setText("1975");
        // Finishing the input with IME_ACTION_DONE is what applies the row's range check: the
        // typed 1975 is expected back as 1980 and is sent as 103=1980.
        yearInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1980", year.getValue());

        row(a, ItemFilterAdatrGroup.class, "Comfort").performClick();
        AlertDialog group = dialog();
        // The group dialog's ListView is found by type. getView(0, null, …) builds row 0 through
        // the adapter, and a click on that row's checkbox marks the first switch, which the
        // positive button confirms as 106=1.
        ListView switches = (ListView) find(group.getWindow().getDecorView(), v -> v instanceof ListView);
        View first = switches.getAdapter().getView(0, null, switches);
        first.findViewById(R.id.checkbox).performClick();
        group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        title(a, "Camry 2015", "900000");
        tap(a, R.id.newad_btn_next_main);
        // The main step is saved first; the attributes are sent only by the second tap, whose
        // reply gives category 111 and the four values.
        Store.Ad onServer = tap(a, R.id.newad_btn_next_attrs);
        assertEquals(111, onServer.category);
        assertEquals("101=1 102=11 103=1980 106=1 ", values(onServer));
    }

    @Test
    public void mainFieldsAndOwnAttributesAreSaved() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        chooseCategory(a, "Property", "Apartments", "Apartments for sale");
        View main = a.findViewById(R.id.newad_main);
        // With this category chosen, the address hint is expected to end with an asterisk.
        assertEquals("Address*", ((TextInputLayout) a.findViewById(R.id.input_address_layout)).getHint().toString());
        type(main, R.id.input_name, "Bright flat");
        SwitchCompat safeDeal = a.findViewById(R.id.switcher_safe_deal);
        // The safe-deal switch follows the price: at 499 it is off and disabled, and at 1500 it is
        // on and enabled, which the server later shows as nosafe 1.
        type(main, R.id.input_cost, "499");
        assertFalse(safeDeal.isChecked() || safeDeal.isEnabled());
        type(main, R.id.input_cost, "1500");
        assertTrue(safeDeal.isChecked() && safeDeal.isEnabled());
        type(main, R.id.input_description, "Near the park");
        // "Near the park" has 13 characters, and 13 + 337 = 350, so the counter implies a
        // 350-character limit.
        assertEquals("You can type 337 more characters", text(a, R.id.newad_description_left_symbols));
        type(main, R.id.input_address, "Kazan, Lenina 1");
        Store.Ad onServer = tap(a, R.id.newad_btn_next_main);
        assertEquals(Arrays.asList("Bright flat", "1500", 1, "Kazan, Lenina 1", "Near the park"),
                Arrays.asList(onServer.title, onServer.price, onServer.nosafe, onServer.addr, onServer.body));

        pick(row(a, ItemNewAdAttr.class, "Rooms"), 1);
        // Each tap adds one empty own-attribute row, so the container holds children 0 and 1 for
        // the two pairs typed below.
        a.findViewById(R.id.newad_btn_add_attrs).performClick();
        a.findViewById(R.id.newad_btn_add_attrs).performClick();
        ViewGroup own = a.findViewById(R.id.newad_container_my);
        type(own.getChildAt(0), R.id.input_key, "Ceiling");
        type(own.getChildAt(0), R.id.input_value, "3 m");
        type(own.getChildAt(1), R.id.input_key, "Floor");
        type(own.getChildAt(1), R.id.input_value, "5");
        // The returned record is not needed, because onServer is the same live record and its
        // freeAtrs list is read after this save.
        tap(a, R.id.newad_btn_next_attrs);
        // The server numbers them in the order its replies come, which may differ from the rows'.
        Set<String> kept = new HashSet<>();
        for (Store.FreeAtr f : onServer.freeAtrs) kept.add(f.title + "=" + f.value);
        assertEquals(new HashSet<>(Arrays.asList("Ceiling=3 m", "Floor=5")), kept);

        // Back from the media step shows the saved row again; emptied, it is deleted on the server.
        tap(a, R.id.newad_btn_back);
        assertEquals("3 m", ((EditText) own.getChildAt(0).findViewById(R.id.input_value)).getText().toString());
        type(own.getChildAt(0), R.id.input_value, "");
        // Saving with an empty value removes that pair, which leaves one free attribute on the
        // server.
        tap(a, R.id.newad_btn_next_attrs);
        assertEquals(1, onServer.freeAtrs.size());
    }

    @Test
    public void aPriceThatIsNoNumberIsRefusedAndTheDraftStillSaves() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        // The title is filled but "." is not a number, so the refusal toast lists category and
        // price but not title.
        title(a, "Corolla", ".");
        a.findViewById(R.id.newad_btn_next_main).performClick();
        assertEquals("Не заполнено: category, price", ShadowToast.getTextOfLatestToast());
        // Back on the main step closes the editor; the draft already exists on the server from the
        // first synced.
        a.findViewById(R.id.newad_btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void photos3dAndVideoGoToTheServerAndCanBeReplacedOrDeleted() throws Exception {
        installCamera();
        installVideoHost();
        ActivityNewAd a = openNewAd();
        synced(a);
        ViewGroup row = a.findViewById(R.id.newad_grid_row1);

        a.findViewById(R.id.newad_btn_photo).performClick();
        // A 1000×1000 camera picture followed by crop becomes gallery entry 0. Waiting for each
        // upload keeps the entries in tap order.
        camera(a, R.id.newad_addmedia_camera, 1000, 1000);
        crop(a);
        synced(a);
        a.findViewById(R.id.newad_btn_photo).performClick();
        gallery(a, 800, 600);
        crop(a);
        synced(a);
        // A 3D picture skips the cropper; the shot goes straight into the next cell.
        a.findViewById(R.id.newad_btn_3d).performClick();
        camera(a, R.id.newad_addmedia_camera, 1200, 600);
        a.findViewById(R.id.newad_btn_video).performClick();
        waitFor(() -> true);
        // The video dialog is the fragment tagged "dlg1", and its URL field and add button are
        // reached through its view.
        View video = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dlg1")).getView();
        type(video, R.id.input_url, "https://youtu.be/AAAAAAAAAAA");
        video.findViewById(R.id.btn_add_video).performClick();
        // The fourth cell's third child is expected to appear once the video preview has been
        // loaded, which needs the looper clock to run.
        waitInTime(() -> ((ViewGroup) row.getChildAt(3)).getChildAt(2).getVisibility() == View.VISIBLE);
        Store.Ad onServer = synced(a);

        List<Store.Gallery> g = onServer.gallery;
        assertEquals(4, g.size());
        // Entries keep their insertion order: two photos with gtype 0, the 3D picture with 2 and
        // the video with 1.
        assertEquals(Arrays.asList(0, 0, 2, 1), Arrays.asList(g.get(0).gtype, g.get(1).gtype, g.get(2).gtype, g.get(3).gtype));
        byte[] photo = Store.get().images.get(g.get(0).big);
        Bitmap cropped = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // 1000 * 558 / 932 is 598 in integer arithmetic, and the delta of 1 accepts a decoded
        // height from 597 to 599.
        assertEquals(1000 * 558 / 932, cropped.getHeight(), 1);
        assertEquals("https://youtu.be/AAAAAAAAAAA", g.get(3).link);
        // The id and picture name are kept to show that editing keeps an entry's id while
        // replacing its picture.
        long first = g.get(0).id, third = g.get(2).id;
        String firstPicture = g.get(0).big;

        // The edit action re-crops cell 0; the entry keeps its id but gets a new picture.
        openCell(a, 0, R.id.newad_media_edit);
        synced(a);
        openCell(a, 1, R.id.newad_media_delete);
        // The video has moved to the third cell; its delete button saves, which sends both deletions.
        ((ViewGroup) row.getChildAt(2)).getChildAt(3).performClick();
        synced(a);
        // g is the live gallery list of the server record, so the two deletions show up in it
        // directly.
        assertEquals(2, g.size());
        assertEquals(first, g.get(0).id);
        assertFalse(firstPicture.equals(g.get(0).big));
        assertEquals(third, g.get(1).id);
        // After the deletions the third cell holds nothing, and its child 1 is shown again.
        assertEquals(View.VISIBLE, ((ViewGroup) row.getChildAt(2)).getChildAt(1).getVisibility());

        // A 3D picture from the gallery goes in as the camera's does; closing sends it.
        a.findViewById(R.id.newad_btn_3d).performClick();
        gallery(a, 1200, 600);
        a.findViewById(R.id.newad_btn_close).performClick();
        // Closing sends the pending 3D picture; the wait is on the live list reaching three
        // entries.
        waitFor(() -> g.size() == 3);
        assertEquals(2, g.get(2).gtype);
    }

    @Test
    public void aPictureTakenWhileTheEditorWasRecreatedIsKept() throws Exception {
        installCamera();
        ActivityNewAd a = openNewAd();
        synced(a);
        a.findViewById(R.id.newad_btn_3d).performClick();
        a.findViewById(R.id.newad_addmedia_camera).performClick();
        Intent take = shadowOf(a).getNextStartedActivity();
        // The camera's file is written before the editor is recreated, but its result is delivered
        // only to the new instance.
        write(a.getContentResolver().openOutputStream((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 1200, 600, Color.RED);
        // Android destroys the editor while the camera app is in front, keeping its state.
        Bundle state = new Bundle();
        // onSaveInstanceState is protected, so it is called by reflection with a Bundle that
        // Robolectric then restores.
        ReflectionHelpers.callInstanceMethod(a, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        ActivityNewAd again = Robolectric.buildActivity(ActivityNewAd.class, a.getIntent()).setup(state).visible().get();
        // The test passes only if the new instance, built from the saved state, finds the file
        // that the old instance asked the camera to write.
        shadowOf(again).receiveResult(take, Activity.RESULT_OK, null);
        // The first cell shows the picture with its 3D badge.
        ViewGroup cell = (ViewGroup) ((ViewGroup) again.findViewById(R.id.newad_grid_row1)).getChildAt(0);
        // The 3D badge is child 2 of the first cell.
        assertEquals(View.VISIBLE, cell.getChildAt(2).getVisibility());
    }

    private static void assertStep(ActivityNewAd a, int step) {
        // Exactly the given step must be visible and the other two hidden.
        for (int id : new int[]{R.id.newad_main, R.id.newad_attrs, R.id.newad_media})
            assertEquals(id == step, a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eachStepChecksItsFieldsAndSavesTheDraft() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        a.findViewById(R.id.newad_btn_next_main).performClick();
        // With nothing filled in, the toast lists category, title and price, and the editor stays
        // on the main step.
        assertEquals("Не заполнено: category, title, price", ShadowToast.getTextOfLatestToast());
        assertStep(a, R.id.newad_main);

        chooseCategory(a, "Transport", "Cars", "Passenger cars");
        title(a, "Corolla", "700000");
        Store.Ad onServer = tap(a, R.id.newad_btn_next_main);
        assertStep(a, R.id.newad_attrs);
        assertEquals("Corolla", onServer.title);

        a.findViewById(R.id.newad_btn_next_attrs).performClick();
        // Brand is required here, so the attributes step refuses to go on until a brand is picked.
        assertEquals("Не заполнено: Brand", ShadowToast.getTextOfLatestToast());
        assertStep(a, R.id.newad_attrs);
        pick(row(a, ItemNewAdAttr.class, "Brand"), 1);
        tap(a, R.id.newad_btn_next_attrs);
        assertStep(a, R.id.newad_media);
        // Brand row 1 is sent as value 2: "101=2 ".
        assertEquals("101=2 ", values(onServer));

        tap(a, R.id.newad_btn_back);
        assertStep(a, R.id.newad_attrs);
        // The title is edited while the attributes step shows, and the back tap that follows saves
        // it: the live record then shows "Corolla 2012".
        type(a.findViewById(R.id.newad_main), R.id.input_name, "Corolla 2012");
        tap(a, R.id.newad_btn_back);
        assertStep(a, R.id.newad_main);
        assertEquals("Corolla 2012", onServer.title);
        tap(a, R.id.newad_btn_back);
        assertTrue(a.isFinishing());
        // Leaving from the main step is expected to finish with result code 200 and to keep the
        // server status at 0.
        assertEquals(200, shadowOf(a).getResultCode());
        assertEquals(0, onServer.status);
    }

    /** Fills a Services ad and goes on to the media step. */
    private static void lesson(ActivityNewAd a, String title) {
        title(a, title, "1000");
        tap(a, R.id.newad_btn_next_main);
        // Services ads are expected to pass the attributes step with no values picked.
        tap(a, R.id.newad_btn_next_attrs);
    }

    @Test
    public void publishSendsStatus1AndTheDuplicateTitleIsRefused() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        chooseCategory(a, "Services", "Lessons");
        // User 1 already has an active ad with this title.
        lesson(a, "Math tutoring");
        // Publishing with a title that one of the user's active ads already has is refused with a
        // dialog, and the status stays 0.
        tap(a, R.id.newad_btn_publish);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertTrue(((TextView) refused.findViewById(android.R.id.message)).getText().toString().startsWith("Объявление с таким именем уже существует"));
        assertEquals(0, Store.get().ads.get(ad(a).getServerId()).status);
        refused.dismiss();

        // Two back taps return to the main step, where lesson types a new title.
        tap(a, R.id.newad_btn_back);
        tap(a, R.id.newad_btn_back);
        lesson(a, "Guitar lessons");
        Store.Ad onServer = tap(a, R.id.newad_btn_publish);
        assertEquals(1, onServer.status);
        assertEquals("Guitar lessons", onServer.title);
        assertEquals(a.getString(R.string.newad_publish_done), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // A successful publish sets status 1, shows the done toast and finishes with result code
        // 300.
        assertEquals(300, shadowOf(a).getResultCode());
    }

    @Test
    public void locationsComeFromThePicker() throws Exception {
        ActivityNewAd a = openNewAd();
        synced(a);
        a.findViewById(R.id.container_town).performClick();
        ActivityLocationSuggestion picker = open(a, ActivityLocationSuggestion.class);
        // The picker is expected to be started in the mode for an ad's locations.
        assertEquals(ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_AD, picker.getIntent().getSerializableExtra(ActivityLocationSuggestion.KEY_MODE));
        ListView cities = picker.findViewById(R.id.listview_default_location);
        // The city list is filled asynchronously, so the loop below waits until the adapter has
        // rows.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
        for (int i = 0; i < cities.getAdapter().getCount(); i++)
            if (((Contur) cities.getAdapter().getItem(i)).getServerId() == 300) cities.performItemClick(null, i, i);
        // Confirm finishes the picker, which handBack asserts.
        picker.findViewById(R.id.toolbar_btn_confirm).performClick();
        handBack(a, picker);
        waitFor(() -> text(a, R.id.title_locations).equals("Moscow, Kazan"));

        chooseCategory(a, "Services", "Lessons");
        lesson(a, "Guitar lessons");
        // Each location id ends with a semicolon; 300 follows the id the ad already had.
        assertEquals("100;300;", Store.get().ads.get(ad(a).getServerId()).locations);
    }

    @Test
    public void editingAnOwnAdBringsItBackAndSavesTheChanges() throws Exception {
        ActivityMyListAd myAds = fromDrawer(R.id.my_ads, ActivityMyListAd.class, true);
        RecyclerView active = myAds.findViewById(R.id.container_ad_active).findViewById(R.id.recycler_items);
        waitFor(() -> {
            // A RecyclerView binds items only during a layout pass, so every poll measures and
            // lays it out at 480×2000 until both active ads are bound.
            active.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            active.layout(0, 0, 480, 2000);
            return active.getChildCount() == 2;
        });
        for (int i = 0; i < 2; i++)
            if (Long.valueOf(1005).equals(active.getChildAt(i).findViewById(R.id.root_view).getTag()))
                active.getChildAt(i).findViewById(R.id.btn_edit).performClick();
        ActivityNewAd a = open(myAds, ActivityNewAd.class);

        assertEquals("Toyota Corolla 2010", text(a, R.id.input_name));
        assertEquals("Passenger cars", text(a, R.id.newad_category));
        assertEquals("1", row(a, ItemNewAdAttr.class, "Brand").getValue());
        assertEquals("12", row(a, ItemNewAdAttr.class, "Model").getValue());
        assertEquals("2010", row(a, ItemNewAdAttrNumber.class, "Year").getValue());
        assertEquals(a.getString(R.string.title_selected) + " (2)",
                ((TextView) row(a, ItemFilterAdatrGroup.class, "Comfort").findViewById(R.id.title_select)).getText().toString());
        waitFor(() -> text(a, R.id.title_locations).equals("Kievskaya"));
        ViewGroup first = (ViewGroup) ((ViewGroup) a.findViewById(R.id.newad_grid_row1)).getChildAt(0);
        // Child 1 of the first cell stays hidden while the cell shows a picture and is shown again
        // once the picture is deleted.
        assertEquals(View.GONE, first.getChildAt(1).getVisibility());

        // The server's picture is fetched, then opened and deleted.
        first.performClick();
        // Tapping a server picture first downloads it, so the clock has to run until the media
        // screen has been started.
        waitInTime(() -> shadowOf(a).peekNextStartedActivity() != null);
        ActivityNewAdEditMedia media = open(a, ActivityNewAdEditMedia.class);
        media.findViewById(R.id.newad_media_delete).performClick();
        handBack(a, media);
        assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());

        type(a.findViewById(R.id.newad_main), R.id.input_name, "Toyota Corolla 2010, one owner");
        tap(a, R.id.newad_btn_next_main);
        tap(a, R.id.newad_btn_next_attrs);
        Store.Ad onServer = tap(a, R.id.newad_btn_publish);
        assertEquals(1, onServer.status);
        assertEquals("Toyota Corolla 2010, one owner", onServer.title);
        assertEquals("560000", onServer.price);
        assertEquals("103;", onServer.locations);
        // Values not touched in the editor, such as 104 and 105, are sent back as they were
        // loaded.
        assertEquals("101=1 102=12 103=2010 104=sedan 105=180000 106=1 107=1 ", values(onServer));
        // The deleted picture is removed on the server, leaving an empty gallery.
        assertTrue(onServer.gallery.isEmpty());
    }

    @Test
    public void anAdSavedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        ActivityNewAd a = fromDrawer(R.id.add_ad, ActivityNewAd.class, false);
        chooseCategory(a, "Services", "Lessons");
        title(a, "Chess lessons", "800");
        // Offline, the main step's save cannot reach the server, so the ad stays a local draft.
        a.findViewById(R.id.newad_btn_next_main).performClick();
        a.findViewById(R.id.newad_btn_close).performClick();
        assertTrue(a.isFinishing());
        Ad saved = ad(a);
        assertTrue(saved.isLocalDraft());

        // Only the connectivity broadcast tells the app to send the saved draft; the wait ends
        // once its sync status reads 200.
        network(true);
        waitFor(() -> saved.getStatusSynchronize() == 200);
        Store.Ad onServer = Store.get().ads.get(saved.getServerId());
        assertEquals("Chess lessons", onServer.title);
        assertEquals("800", onServer.price);
        assertEquals(1, onServer.usr);
    }
}
