/*
 * Drives ActivityLogin through sign-in, company registration with an emailed code, the password
 * reminder, the help form and VK sign-in, checking both the screen and the server's Store and
 * Session afterwards. Each test enters through openLogin, which launches the main screen and keeps
 * the main activity and its start-for-result request in fields that returnToMain and drawerTitle
 * read later. Captcha answers and confirmation codes are read from the server session found
 * through the app's JSESSIONID cookie, so a test can type right or wrong answers at will. A test
 * whose login screen finishes hands the result back to main and then reads the drawer title.
 */
package login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mifors.akano.R;
import com.vk.sdk.VKServiceActivity;

import cz.msebera.android.httpclient.cookie.Cookie;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import activity.ActivityLogin;
import activity.ActivityMain;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerAd;
import managers.ManagerApplication;
import managers.ManagerNet;
import managers.ManagerShared;
import stubserver.Session;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ActivityLogin's jobs against the stand-in server (issue 7), entered from the main screen's login prompt. */
public class LoginTest extends AppTestBase {

    /**
     * Set by openLogin; returnToMain and drawerTitle use it, so they only work after openLogin in
     * the same test.
     */
    private ActivityMain main;
    /**
     * Its intent is reused both to reopen ActivityLogin and to deliver the login result back to
     * main.
     */
    private ShadowActivity.IntentForResult loginRequest;

    @Test
    public void signInRefusesEmptyFieldsShowsTheServerErrorThenSignsInAndTheDrawerShowsTheUser() throws Exception {
        // Cleared first, so the later wait shows that a request for the user's own ads was sent
        // after sign-in and not before.
        ManagerAd.IS_SEND_REQUEST_LIST = false;
        ActivityLogin login = openLogin(R.id.btn_login);
        type(login, R.id.input_login, "user@market.example");
        login.findViewById(R.id.btn_sign_in).performClick();
        // With the password empty the screen refuses locally: a toast and no progress dialog, so
        // no request went out.
        assertEquals("Fill in every field.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        type(login, R.id.input_password, "wrong");
        login.findViewById(R.id.btn_sign_in).performClick();
        // The wrong password reaches the server; its error text comes back as a toast and the
        // screen stays open.
        waitFor(() -> "Wrong login or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        type(login, R.id.input_password, "secret");
        login.findViewById(R.id.btn_sign_in).performClick();
        waitFor(login::isFinishing);
        // The server answers this login with id 1, which sign-in stores under usr_id before the
        // screen finishes.
        assertEquals(1, shared().getValueLong("usr_id"));
        // completeLoginUser: the user's own ads are fetched.
        waitFor(() -> ManagerAd.IS_SEND_REQUEST_LIST);
        returnToMain(login);
        assertEquals("user@market.example", drawerTitle());
    }

    @Test
    public void registerAsACompanyWaitsForTheCodeAcrossAReopenThenConfirmsWithTheResentCode() throws Exception {
        ActivityLogin login = openLogin(R.id.btn_register);
        // The registration captcha loads asynchronously; once the image is there the session also
        // holds registercapture.
        waitFor(() -> ((ImageView) login.findViewById(R.id.img_captcha_reg)).getDrawable() != null);
        assertNotNull(session().values.get("registercapture"));
        type(login, R.id.input_reg_login, "new@market.example");
        type(login, R.id.input_reg_password, "newpass1");
        type(login, R.id.input_reg_confirm, "newpass2");
        login.findViewById(R.id.btn_register).performClick();
        // Mismatched passwords are caught on the device, so no user exists on the server yet.
        assertEquals("The passwords do not match.", ShadowToast.getTextOfLatestToast());
        type(login, R.id.input_reg_confirm, "newpass1");
        login.findViewById(R.id.radio_company).performClick();
        login.findViewById(R.id.btn_register).performClick();
        waitFor(() -> login.findViewById(R.id.login_confirm).getVisibility() == View.VISIBLE);
        Store.User user = Store.get().userByLogin("new@market.example");
        // The company choice reaches the server as individ 1, and the new user stays unconfirmed
        // until the code is sent.
        assertEquals(1, user.individ);
        assertTrue(user.unconfirmed);
        // waiting_code is kept in the app's preferences, which is what lets a reopened screen
        // resume at the code step.
        assertTrue(shared().getValueBoolean("waiting_code"));
        String firstCode = session().values.get("confirm_code");

        // Resending replaces confirm_code in the session, so firstCode is now out of date and is
        // used below to get a wrong-code error.
        login.findViewById(R.id.btn_resend).performClick();
        waitFor(() -> "A new code was sent.".equals(ShadowToast.getTextOfLatestToast()));
        String code = session().values.get("confirm_code");
        assertFalse(code.equals(firstCode));

        // The user leaves and opens the screen again: it resumes at the code.
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class, loginRequest.intent).setup().get();
        // A fresh ActivityLogin built from the same intent opens on the confirm step with the
        // login in its message, from saved state alone.
        assertEquals(View.VISIBLE, again.findViewById(R.id.login_confirm).getVisibility());
        assertEquals("We sent a code to new@market.example.", ((TextView) again.findViewById(R.id.text_confirm_login)).getText().toString());
        // The first code was replaced by the resend, so the server rejects it and the screen stays
        // open.
        type(again, R.id.input_confirm_code, firstCode);
        again.findViewById(R.id.btn_send_confirm).performClick();
        waitFor(() -> "Wrong confirmation code".equals(ShadowToast.getTextOfLatestToast()));
        type(again, R.id.input_confirm_code, code);
        again.findViewById(R.id.btn_send_confirm).performClick();
        waitFor(again::isFinishing);
        // Confirming clears the user's unconfirmed flag, signs them in under their id and drops
        // waiting_code.
        assertFalse(user.unconfirmed);
        assertEquals(user.id, shared().getValueLong("usr_id"));
        assertFalse(shared().getValueBoolean("waiting_code"));
        // The result is taken from the reopened screen, since that is the one that finished.
        returnToMain(again);
        assertEquals("new@market.example", drawerTitle());
    }

    @Test
    public void forgotPasswordChecksTheCaptchaThenTheCodeSetsTheNewPassword() throws Exception {
        ActivityLogin login = openLogin(R.id.btn_login);
        // The reminder form has its own captcha; the answer x is rejected by the server first.
        login.findViewById(R.id.btn_open_remind).performClick();
        waitFor(() -> ((ImageView) login.findViewById(R.id.img_captcha_remind)).getDrawable() != null);
        type(login, R.id.input_remind_login, "user@market.example");
        type(login, R.id.input_captcha_remind, "x");
        login.findViewById(R.id.btn_send_remind).performClick();
        waitFor(() -> "Wrong captcha".equals(ShadowToast.getTextOfLatestToast()));

        // The right answer is read from the session, where the server keeps it under
        // remindcapture.
        type(login, R.id.input_captcha_remind, session().values.get("remindcapture"));
        login.findViewById(R.id.btn_send_remind).performClick();
        waitFor(() -> login.findViewById(R.id.login_newpass).getVisibility() == View.VISIBLE);
        // waiting_newpass marks the new-password step as pending in the preferences.
        assertTrue(shared().getValueBoolean("waiting_newpass"));

        // newpass_code is the code the server put in the session once the reminder passed.
        type(login, R.id.input_newpass_code, session().values.get("newpass_code"));
        type(login, R.id.input_newpass, "fresh123");
        type(login, R.id.input_newpass_confirm, "fresh123");
        login.findViewById(R.id.btn_send_newpass).performClick();
        // After the new password is accepted the screen goes back to the sign-in form with the
        // login filled in and the pending flag cleared.
        waitFor(() -> login.findViewById(R.id.login_main).getVisibility() == View.VISIBLE);
        assertEquals("fresh123", Store.get().userByLogin("user@market.example").password);
        assertEquals("user@market.example", ((TextView) login.findViewById(R.id.input_login)).getText().toString());
        assertFalse(shared().getValueBoolean("waiting_newpass"));
    }

    @Test
    public void helpSendsTheQuestionBehindTheCaptcha() throws Exception {
        ActivityLogin login = openLogin(R.id.btn_login);
        // Help is a further form on the same screen, with its captcha kept in the session under
        // askemailcapture.
        login.findViewById(R.id.btn_open_help).performClick();
        waitFor(() -> ((ImageView) login.findViewById(R.id.img_captcha_help)).getDrawable() != null);
        type(login, R.id.input_help_name, "Ivan");
        type(login, R.id.input_help_email, "ivan@mail.example");
        type(login, R.id.input_help_text, "I cannot sign in");
        type(login, R.id.input_captcha_help, session().values.get("askemailcapture"));
        login.findViewById(R.id.btn_send_help).performClick();
        waitFor(() -> "Your question was sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The server records each question in Store.feedback as a map of form fields; this single
        // send gives one entry.
        assertEquals(1, Store.get().feedback.size());
        assertEquals("I cannot sign in", Store.get().feedback.get(0).get("ask"));
        assertEquals("ivan@mail.example", Store.get().feedback.get(0).get("email"));
    }

    @Test
    public void vkSignInMakesTheUserOnTheServerAndSignsIn() throws Exception {
        ActivityLogin login = openLogin(R.id.btn_login);
        login.findViewById(R.id.btn_login_vk).performClick();
        // The VK button starts the VK SDK's VKServiceActivity for a result instead of handling
        // sign-in itself.
        ShadowActivity.IntentForResult vkRequest = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(VKServiceActivity.class.getName(), vkRequest.intent.getComponent().getClassName());

        // VK's own web sign-in (the SDK's dialog): its page answers with the token redirect.
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, vkRequest.intent).setup().get();
        // The SDK shows its sign-in page in a dialog; its WebView is found by walking the dialog's
        // view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = findWebView(dialog.getWindow().getDecorView());
        // The OAuth redirect carrying a token and user 777 is handed straight to the page's
        // WebViewClient, as if VK's page had loaded, after which the service activity finishes.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://oauth.vk.com/blank.html#access_token=tok777&expires_in=0&user_id=777");
        waitFor(vk::isFinishing);
        // Robolectric does not pass results between activities, so the SDK's result is delivered
        // to ActivityLogin by hand.
        shadowOf(login).receiveResult(vkRequest.intent, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());

        waitFor(login::isFinishing);
        // The app's VK sign-in creates a server user whose social field is vk_777; it is searched
        // for among all users.
        Store.User user = null;
        for (Store.User u : Store.get().users.values())
            if ("vk_777".equals(u.social)) user = u;
        assertEquals(user.id, shared().getValueLong("usr_id"));
        returnToMain(login);
        // trim allows for whitespace around the title shown for a social user.
        assertEquals("vk_777", drawerTitle().trim());
    }

    /** Main screen → drawer header (logged out) → the login prompt → its button → ActivityLogin. */
    private ActivityLogin openLogin(int promptButton) throws Exception {
        // Each call launches a new main screen and replaces main and loginRequest.
        main = Launcher.launch();
        // While signed out the drawer header opens a login prompt; its buttons appear
        // asynchronously, hence the wait.
        main.findViewById(R.id.drawer_header).performClick();
        waitFor(() -> main.findViewById(promptButton) != null);
        main.findViewById(promptButton).performClick();
        loginRequest = shadowOf(main).getNextStartedActivityForResult();
        // The request code must be REQUEST_CODE_LOGIN for main to treat the result as a login.
        assertEquals(ActivityMain.REQUEST_CODE_LOGIN, loginRequest.requestCode);
        return Robolectric.buildActivity(ActivityLogin.class, loginRequest.intent).setup().get();
    }

    private void returnToMain(Activity login) {
        // The login screen must finish with OK and ask for the Search fragment; the result is then
        // delivered to main by hand, as Robolectric does not.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Search", shadowOf(login).getResultIntent().getStringExtra("fragment"));
        shadowOf(main).receiveResult(loginRequest.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }

    private String drawerTitle() {
        return ((TextView) main.findViewById(R.id.drawer_title)).getText().toString();
    }

    /**
     * Sets the field's text directly, with no key events or focus changes.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * The app's preferences, where the login screen keeps usr_id and its waiting flags.
     */
    private static ManagerShared shared() {
        return ManagerApplication.getInstance().getSharedManager();
    }

    /** The stand-in's session behind the app's JSESSIONID cookie. */
    private static Session session() {
        // Only the JSESSIONID cookie links the app to its server session; without it the call
        // fails, so use it after the app's first request.
        for (Cookie c : ManagerNet.getMyCookieStore().getCookies())
            if (c.getName().equals("JSESSIONID")) return Store.get().sessions.get(c.getValue());
        throw new AssertionError("no session cookie");
    }

    /**
     * Depth-first search that returns the first WebView found, or null when the tree has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }
}
