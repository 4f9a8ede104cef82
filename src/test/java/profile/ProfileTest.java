/*
 * Robolectric tests for ActivityProfile, reached as a user would reach it: sign in, launch the
 * main screen, tap the drawer header. openProfile records the for-result request main sends and
 * keeps the activity controller, then waits until the profile sets RESULT_OK. The fields it fills
 * are used later: profileRequest to hand results back to main or to open the profile again, and
 * profile to recreate the screen. Outside apps are made available by registering intent handlers,
 * answering permission requests and serving media-store calls through MediaStoreProvider. Server
 * effects are checked through the app's own calls. Native graphics mode makes decoded images keep
 * their real pixel sizes, so image widths can be asserted.
 */
package profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mifors.akano.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import activity.ActivityMain;
import activity.ActivityProfile;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import model.Chat;
import reader.activity.ActivityOBD2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityProfile's jobs for a signed-in user against the stand-in server (issue 8). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    /**
     * Main screen, set by openProfile; header and result hand-back read it.
     */
    private ActivityMain main;
    /**
     * Request main made to open the profile; reused to return results to main and to build the
     * profile again.
     */
    private ShadowActivity.IntentForResult profileRequest;
    /**
     * Controller of the profile under test, kept so a test can recreate the screen.
     */
    private ActivityController<ActivityProfile> profile;

    @Test
    public void viewShowsTheProfileFromTheServer() throws Exception {
        ActivityProfile p = openProfile("shop@market.example", "shop");
        assertEquals("Oleg", text(p, R.id.name_title));
        assertEquals("Company", text(p, R.id.individ_title));
        assertEquals("2020-11-20", text(p, R.id.regdate));
        assertEquals("4.2", text(p, R.id.rating));
        assertEquals("Not confirmed", text(p, R.id.mobile_confirmed));
        // The avatar the server returns for this user is 240 px wide once loaded.
        assertEquals(240, loadedWidth((ImageView) p.findViewById(R.id.img_profile_avatar)));
    }

    @Test
    public void editSavesFieldsAndACameraAvatarAndTheDrawerShowsThem() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        // Switches the profile to its settings panel, where the avatar frame and input fields are.
        p.findViewById(R.id.btn_settings).performClick();
        // A camera handler must resolve, or the capture intent could not be started.
        registerApp(MediaStore.ACTION_IMAGE_CAPTURE, "camera.app");
        // Registered under the media store authority, the provider receives the app's scan call
        // and records the file path it was given.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        ((View) p.findViewById(R.id.img_settings_avatar).getParent()).performClick();
        // Tapping the avatar frame asks for storage and camera; both are granted, and the answer
        // is handed back.
        grantRequested(p, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The positive button chooses the camera.
        chooseSource(AlertDialog.BUTTON_POSITIVE);

        // The camera writes its photo to EXTRA_OUTPUT (the media store's entry for the app's file)
        // and returns no data.
        ShadowActivity.IntentForResult camera = started(p, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera is told to write to the entry the provider returned for the app's file.
        assertEquals(MediaStoreProvider.ENTRY, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A 1000 by 600 photo is written to the file path the app passed to the media store.
        writeJpeg(MediaStoreProvider.scanned, 1000, 600);
        // Null data is returned, as a camera that wrote to EXTRA_OUTPUT returns.
        shadowOf(p).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ((EditText) p.findViewById(R.id.input_name)).setText("Ivan Sidorov");
        ((EditText) p.findViewById(R.id.input_email)).setText("ivan@market.example");
        ((EditText) p.findViewById(R.id.input_mobile)).setText("+79005556677");
        p.findViewById(R.id.btn_save_profile).performClick();
        // The save is confirmed by a toast once the server has answered, so the test waits for it.
        waitFor(() -> "Профиль сохранен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ivan Sidorov", text(p, R.id.name_title));
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_main).getVisibility());

        // Passing the profile's result to main makes main refresh the drawer header.
        shadowOf(main).receiveResult(profileRequest.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        TextView drawerTitle = (TextView) header().findViewById(R.id.drawer_title);
        assertEquals("ivan@market.example", drawerTitle.getText().toString());
        // The uploaded picture (scaled to 800 px by the app) comes back from the server.
        assertEquals(800, loadedWidth((ImageView) header().findViewById(R.id.drawer_img)));
    }

    @Test
    public void theProfilesAvatarTakesAPhotoThatIsFoundAfterTheScreenWasRecreated() throws Exception {
        // This profile flow starts the camera from the avatar button without first opening
        // settings.
        ActivityProfile p = openProfile("user@market.example", "secret");
        registerApp(MediaStore.ACTION_IMAGE_CAPTURE, "camera.app");
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        p.findViewById(R.id.btn_avatar).performClick();
        grantRequested(p, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        chooseSource(AlertDialog.BUTTON_POSITIVE);
        // The request code kept here must reach the rebuilt screen below.
        ShadowActivity.IntentForResult camera = started(p, MediaStore.ACTION_IMAGE_CAPTURE);
        // A 1000 by 600 photo is written where the app asked the camera to save it.
        writeJpeg(MediaStoreProvider.scanned, 1000, 600);

        // Android dropped the screen while the camera was in front and builds it again for the result.
        ActivityProfile back = profile.recreate().get();
        // The result is delivered with the original request code to the new instance, which must
        // still find the photo.
        shadowOf(back).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertTrue(loadedWidth((ImageView) back.findViewById(R.id.img_settings_avatar)) > 0);
    }

    @Test
    public void galleryAvatarOpensThePickerOnceReadAccessIsGranted() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        p.findViewById(R.id.btn_settings).performClick();
        ((View) p.findViewById(R.id.img_settings_avatar).getParent()).performClick();
        // The avatar frame first asks for storage and camera, as on the camera path.
        grantRequested(p, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The negative button chooses the gallery.
        chooseSource(AlertDialog.BUTTON_NEGATIVE);
        // The gallery needs read access, asked for separately after the choice.
        grantRequested(p, Manifest.permission.READ_EXTERNAL_STORAGE);

        // started returns the latest ACTION_OPEN_DOCUMENT start, or null when there was none,
        // which the next line fails on.
        ShadowActivity.IntentForResult picker = started(p, Intent.ACTION_OPEN_DOCUMENT);
        assertNotNull("the gallery opens", picker);
        final Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A42");
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The content resolver serves a 400 by 300 JPEG for the picked URI whenever the app opens
        // it.
        shadowOf(p.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The preview shows the picked picture (400 px wide, fitted by the app into 320 px).
        assertEquals(320, loadedWidth((ImageView) p.findViewById(R.id.img_settings_avatar)));
    }

    @Test
    public void changePasswordRefusesTwoDifferentEntriesThenChangesIt() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        p.findViewById(R.id.btn_newpass).performClick();
        ((EditText) p.findViewById(R.id.input_password)).setText("newpass1");
        ((EditText) p.findViewById(R.id.input_confirm)).setText("newpass2");
        p.findViewById(R.id.btn_send_newpass).performClick();
        // The mismatch is caught before any server call, so the toast is there without waiting.
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());

        ((EditText) p.findViewById(R.id.input_confirm)).setText("newpass1");
        p.findViewById(R.id.btn_send_newpass).performClick();
        // The matching pair goes to the server; the toast appears only after it answers.
        waitFor(() -> "Пароль изменен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_main).getVisibility());
        // The server rejects the old password and accepts the new one, shown through the app's
        // login call.
        assertEquals("error", authStatus("user@market.example", "secret"));
        assertEquals("ok", authStatus("user@market.example", "newpass1"));
    }

    @Test
    public void confirmPhoneAsksForACodeAndAcceptsOnlyThatCode() throws Exception {
        // User 3 has an unconfirmed phone, as the view test shows.
        ActivityProfile p = openProfile("shop@market.example", "shop");
        p.findViewById(R.id.btn_settings).performClick();
        // The confirmation code is printed to standard output in this process, so output is
        // captured while the code is requested.
        PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            p.findViewById(R.id.btn_confirm_mobile).performClick();
            waitFor(() -> p.findViewById(R.id.profile_confirm).getVisibility() == View.VISIBLE);
        } finally {
            // Restored in finally so that a failed wait does not leave standard output redirected.
            System.setOut(out);
        }
        // The pattern takes the digits printed for user 3; the assertion message shows everything
        // captured if none are found.
        Matcher m = Pattern.compile("confirmphone code for usr 3 .*: (\\d+)").matcher(printed.toString());
        assertTrue(printed.toString(), m.find());

        // A code of all zeros is refused, and the server's error reason appears in the toast.
        sendCode(p, "000000");
        waitFor(() -> "Ошибка подтверждения wrong_code".equals(ShadowToast.getTextOfLatestToast()));
        sendCode(p, m.group(1));
        waitFor(() -> "Телефон подтвержден".equals(ShadowToast.getTextOfLatestToast()));
        // A correct code returns the profile to its settings panel with the phone marked
        // confirmed.
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_settings).getVisibility());
        assertEquals("Confirmed", text(p, R.id.mobile_confirmed));

        // The server keeps it: the profile opened again reads it back.
        final ActivityProfile again = Robolectric.buildActivity(ActivityProfile.class, profileRequest.intent).setup().get();
        // The new screen is loaded once it has set RESULT_OK.
        waitFor(() -> shadowOf(again).getResultCode() == Activity.RESULT_OK);
        assertEquals("Confirmed", text(again, R.id.mobile_confirmed));
    }

    @Test
    public void cardShowsTheBoundCardAndBindingEndsInTheProviderFailure() throws Exception {
        final ActivityProfile p = openProfile("shop@market.example", "shop");
        p.findViewById(R.id.btn_paying).performClick();
        waitFor(() -> p.findViewById(R.id.profile_paying).getVisibility() == View.VISIBLE);
        // The bound card is shown masked: the first six and last four digits, with the rest as
        // asterisks.
        assertEquals("4276 38** **** 1234", text(p, R.id.text_card_number));
        assertEquals("Valid until 2027-12-31 23:59", text(p, R.id.text_card_expired));
        assertEquals(R.drawable.ic_paying_visa, shadowOf(((ImageView) p.findViewById(R.id.item_paying_pic)).getDrawable()).getCreatedFromResId());

        p.findViewById(R.id.item_paying_change).performClick();
        String title = p.getString(R.string.profile_paying_service_choose);
        // The provider chooser is a dialog fragment tagged with its title string, so it is looked
        // up by that text.
        waitFor(() -> p.getSupportFragmentManager().findFragmentByTag(title) != null);
        // Item 0 is the first payment provider listed.
        shadowOf((AlertDialog) ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag(title)).getDialog()).clickOnItem(0);
        // Choosing a provider shows the web panel with the provider's page.
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_web).getVisibility());

        // The WebView does not load pages here: report the provider's page as the WebView would.
        WebView web = (WebView) p.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://www.shop.example/"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reporting the page as started and then finished at the provider's own address is what
        // leads the app to the failure toast.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        assertEquals("The card could not be attached.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, p.findViewById(R.id.profile_paying).getVisibility());
        // After the failure the paying panel comes back with the old card unchanged.
        assertEquals("4276 38** **** 1234", text(p, R.id.text_card_number));
    }

    @Test
    public void logoutSignsOutAndTheMainScreenOffersSignIn() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        p.findViewById(R.id.toolbar_logout).performClick();
        // Logging out finishes the profile at once.
        assertTrue(p.isFinishing());
        // The stored user id is cleared to 0.
        assertEquals(0L, (long) ManagerApplication.getInstance().getSharedManager().getValueLong("usr_id"));

        // The profile's result and data are handed to main as Android would deliver them.
        shadowOf(main).receiveResult(profileRequest.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // With no user, the drawer header offers sign-in instead of an email.
        assertEquals("Sign in", ((TextView) header().findViewById(R.id.drawer_title)).getText().toString());
        header().findViewById(R.id.drawer_header).performClick();
        // The sign-in fragment is added on a later looper pass, so the looper runs first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("NotLogged") != null);
    }

    @Test
    public void loggingOutWhileTheOwnAdsLoadKeepsTheAppUp() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        // Chats are cleared so that their return shows the login chain ran on past the logout.
        Chat.clearTable();
        // The signed-in start asks for the user's ads (then the chats); the user logs out before the reply is in.
        ManagerApplication.getInstance().completeLoginUser();
        p.findViewById(R.id.toolbar_logout).performClick();
        // The chat table filling again shows the chain finished after the logout without the app
        // stopping.
        waitFor(() -> !Chat.getAll().isEmpty());
    }

    @Test
    public void carReaderButtonOpensTheReader() throws Exception {
        ActivityProfile p = openProfile("user@market.example", "secret");
        p.findViewById(R.id.btn_obd_car).performClick();
        // The reader screen is started by class, so it is found by component name.
        Intent next = started(p, ActivityOBD2.class.getName()).intent;
        assertEquals(new ComponentName(p, ActivityOBD2.class), next.getComponent());
        // Building the reader through setup must not throw.
        Robolectric.buildActivity(ActivityOBD2.class, next).setup();
    }

    // region helpers

    /** Signs in, starts the app and opens the profile from the drawer header, as a user does. */
    private ActivityProfile openProfile(String login, String password) throws Exception {
        // signIn must return a value above 0 for the credentials to count as accepted.
        assertTrue(signIn(login, password) > 0);
        main = Launcher.launch();
        header().findViewById(R.id.drawer_header).performClick();
        // The header tap starts the profile for a result; the request is taken from the queue.
        profileRequest = started(main, ActivityProfile.class.getName());
        // The request code lets main tell the profile's result apart from other results.
        assertEquals(ActivityMain.REQUEST_CODE_PROFILE, profileRequest.requestCode);
        profile = Robolectric.buildActivity(ActivityProfile.class, profileRequest.intent).setup();
        final ActivityProfile p = profile.get();
        // The profile sets RESULT_OK once it has loaded, so the tests read its views only after
        // that.
        waitFor(() -> shadowOf(p).getResultCode() == Activity.RESULT_OK);
        return p;
    }

    private View header() {
        // The drawer has a single header, view 0, holding the title, picture and header tap area.
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for Picasso to put the server's picture into the view; returns its width. */
    private static int loadedWidth(final ImageView view) {
        waitFor(() -> {
            // Picasso batches its results with a 200 ms delay on its own thread: let that time pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Drawables created from a resource id, such as placeholders, do not count, so only a
            // bitmap that was actually loaded ends the wait.
            return view.getDrawable() instanceof BitmapDrawable && shadowOf(view.getDrawable()).getCreatedFromResId() <= 0;
        });
        Drawable d = view.getDrawable();
        // The width returned is that of the bitmap itself, not of the view.
        return ((BitmapDrawable) d).getBitmap().getWidth();
    }

    /** The latest start of this action or activity class (the queue is shared by all activities). */
    private static ShadowActivity.IntentForResult started(Activity a, String what) {
        // The whole queue is drained, and the last start matching either the action or the
        // component class name is kept; the others are lost, and null means none matched.
        ShadowActivity.IntentForResult found = null;
        // Each call removes one entry, so the loop ends when the queue is empty.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            ComponentName c = next.intent.getComponent();
            if (what.equals(next.intent.getAction()) || c != null && what.equals(c.getClassName())) found = next;
        }
        return found;
    }

    /** The user allows what the screen asked for; Android hands the answer back. */
    private static void grantRequested(Activity a, String... permissions) {
        // Reads the last permission request the screen made; it must have made one before this is
        // called.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Drains the start queue with a name no intent carries, so starts queued before the answer
        // are dropped.
        started(a, "");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Each result is read back after granting, so a requested permission missing from the list
        // reports denied; granting both of {storage, camera} gives two granted entries.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = a.checkSelfPermission(request.requestedPermissions[i]);
        }
        // The answer goes straight to the screen's callback with its own request code.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Installs another app that handles the action (a camera, say). */
    private static void registerApp(String action, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The handler's class name is the package plus ".Main"; the name alone is enough for the
        // intent to resolve.
        info.activityInfo.name = packageName + ".Main";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addResolveInfoForIntent(new Intent(action), info);
    }

    private static void writeJpeg(File file, int width, int height) throws Exception {
        // The parent folder is created first, because the app's file may sit in a folder that does
        // not yet exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The status the server gives a sign-in with these credentials (the app's own call). */
    private static String authStatus(String login, String password) {
        // The one-element array lets the handler hand back the status.
        final String[] status = {null};
        ManagerNet.responseLogin(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A reply the app treats as failed becomes "error", and any other becomes "ok".
                status[0] = ManagerJSONParsing.checkStatus(msg) ? "ok" : "error";
            }
        }, login, password);
        waitFor(() -> status[0] != null);
        return status[0];
    }

    /** Picks camera (positive) or gallery (negative) in the avatar source dialog. */
    private static void chooseSource(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Running the looper lets the chosen action go ahead before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sendCode(Activity a, String code) {
        ((EditText) a.findViewById(R.id.input_confirm_code)).setText(code);
        // The code is sent to the server; callers wait for the resulting toast.
        a.findViewById(R.id.btn_send_confirm_code).performClick();
    }

    /**
     * The device's media store, as far as the camera path uses it: Android turns the app's file
     * address for the camera into a media store entry (MediaStore.scanFile).
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Every call answers with this same entry URI.
         */
        static final Uri ENTRY = Uri.parse("content://media/external/images/media/1");
        /**
         * Static, so the test reads the path the app passed in; each call overwrites it.
         */
        static File scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument is taken as the path of the file the app wants scanned.
            scanned = new File(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ENTRY);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // endregion
}
