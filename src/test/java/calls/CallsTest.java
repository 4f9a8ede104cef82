package calls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mifors.akano.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;

import activity.ActivityChat;
import activity.ActivityDescriptionAd;
import activity.ActivityOrder;
import activity.ActivitySeller;
import activity.ActivityListChats;
import activity.ActivityMain;
import activity.ActivityMyOrders;
import apprtc.ActivityCalling;
import apprtc.PeerConnectionClient;
import launcher.AppTestBase;
import launcher.Launcher;
import managers.ManagerChats;
import stubserver.CallRoutes;
import stubserver.ChatRoutes;
import stubserver.RoomPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 13: calls. User 1 (Ivan Petrov) and user 2 (Anna Smirnova) share chat 7001 about Anna's ad
 * 1002. Anna's side of a call is a RoomPeer in the stand-in call room; her app's api-media is
 * CallRoutes.callFrom.
 */
public class CallsTest extends AppTestBase {

    /** What the user allowed the app when Android asked (the call screen needs these); the device plays sounds. */
    @Before
    public void grantCallPermissions() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.INTERNET");
    }

    // region helpers

    /** Waits for the app to start a screen of the class (other starts are passed over); builds it. */
    private static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, next[0]).setup().visible();
    }

    /** The call bar: video, microphone, switch camera, chat, hang up. */
    private static View callBar(ActivityCalling screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.btn_toogle_video).getParent().getParent()).getChildAt(index);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** One run of ManagerChats' poll, as its 20 s timer runs it; waits for its reply. */
    private static void poll() throws Exception {
        Field task = ManagerChats.class.getDeclaredField("taskGetNumMessage");
        task.setAccessible(true);
        TimerTask t = (TimerTask) task.get(ManagerChats.getInstance());
        Field last = t.getClass().getDeclaredField("lastNumMessage");
        last.setAccessible(true);
        Object before = last.get(t);
        t.run();
        waitFor(() -> last.get(t) != before);
    }

    /** The incoming call screen that the poll's broadcast opened, ringing with its dialog. */
    private static ActivityController<ActivityCalling> ringing() {
        return started(ActivityCalling.class);
    }

    private static boolean ringtonePlaying(ActivityCalling screen) throws Exception {
        Field f = ActivityCalling.class.getDeclaredField("mpCalling");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(screen);
        return player != null && player.isPlaying();
    }

    /** Anna calls user 1 (about ad 1002) before he signs in; the first poll rings and he accepts: the call runs. */
    private static ActivityController<ActivityCalling> answeredCall(RoomPeer anna) throws Exception {
        signIn("user@market.example", "secret");
        ActivityController<ActivityCalling> call = ringing();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> anna.has("answer") && anna.has("candidate") && text(call.get(), R.id.title_timer).compareTo("00:01") >= 0);
        return call;
    }

    /** Opens the screen's contact panel and taps the button: the call it starts is user 1's to Anna about `ad` (0 = free chat); then hung up. */
    private static void callToAnnaStarted(Activity from, int button, long ad, int typeMedia) {
        from.findViewById(R.id.btn_contact_online).performClick();
        assertTrue(from.findViewById(button).isShown());
        from.findViewById(button).performClick();
        ActivityCalling screen = started(ActivityCalling.class).get();
        ChatRoutes.Message call = CallRoutes.call(screen.getIntent().getStringExtra(ActivityCalling.EXTRA_ROOMID));
        assertEquals(1, call.usr);
        assertEquals(2, call.to);
        assertEquals(ad, ChatRoutes.state().get(call.chat).ad);
        assertEquals(typeMedia, call.typeMedia);
        callBar(screen, 4).performClick();
        waitFor(() -> !call.open);
    }

    /** Whether the call's camera is stopped (the capture runs on the call's own thread). */
    private static boolean videoStopped() throws Exception {
        Field f = PeerConnectionClient.class.getDeclaredField("videoSourceStopped");
        f.setAccessible(true);
        return f.getBoolean(PeerConnectionClient.getInstance());
    }

    // endregion

    @Test
    public void outgoingCallFromAChatRunsTheTimerAndHangsUp() throws Exception {
        signIn("user@market.example", "secret");
        ActivityMain main = Launcher.launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.messages, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        ActivityListChats list = started(ActivityListChats.class).get();
        RecyclerView rows = list.findViewById(R.id.list_view_actual);
        waitFor(() -> {
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 2000);
            return rows.getChildCount() == 3;
        });
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (Long.valueOf(7001).equals(rows.getChildAt(i).getTag())) row = rows.getChildAt(i);
        ((View) row.findViewById(R.id.title_fio).getParent().getParent()).performClick();
        ActivityChat chat = started(ActivityChat.class).get();

        ViewGroup toolbar = (ViewGroup) chat.findViewById(R.id.title_seller_name).getParent().getParent();
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        ActivityCalling screen = started(ActivityCalling.class).get();
        String room = screen.getIntent().getStringExtra(ActivityCalling.EXTRA_ROOMID);
        ChatRoutes.Message call = CallRoutes.call(room);
        assertEquals(1, call.usr);
        assertEquals(2, call.to);
        assertEquals(7001, call.chat);
        assertTrue(call.open);

        // The app is in the room with its offer out (its own spinner is gone); Anna's app joins second and answers.
        waitFor(() -> screen.findViewById(R.id.progress_local_video).getVisibility() == View.GONE);
        RoomPeer anna = RoomPeer.join(room);
        assertFalse(anna.isInitiator());
        waitFor(() -> text(screen, R.id.title_timer).compareTo("00:02") >= 0);
        String got = anna.received().toString();
        assertTrue(got.contains("\"type\":\"offer\"") && got.contains("\"type\":\"candidate\""));

        // The chat over the call names the call as the video call it is.
        callBar(screen, 3).performClick();
        ActivityChat over = started(ActivityChat.class).get();
        assertEquals("Anna Smirnova", text(over, R.id.title_video_chat_companion_name));
        assertEquals("Video call", text(over, R.id.title_video_chat_type));
        over.onBackPressed();

        callBar(screen, 4).performClick();
        waitFor(() -> anna.has("bye") && !call.open);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomingCallRingsThroughThePollAndIsRejectedOrAccepted() throws Exception {
        // Anna calls while user 1's app is not signed in: the first poll after signing in rings.
        RoomPeer first = CallRoutes.callFrom(2, 1, 1002, 1);
        signIn("user@market.example", "secret");
        ActivityController<ActivityCalling> ring = ringing();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call from Anna Smirnova", ((TextView) dialog.findViewById(R.id.title_calling_user)).getText().toString());
        assertEquals("Ford Focus 2015 hatchback", ((TextView) dialog.findViewById(R.id.title_ad)).getText().toString());
        assertEquals("Incoming video call", ((TextView) dialog.findViewById(R.id.title_type_calling)).getText().toString());
        assertTrue(ringtonePlaying(ring.get()));
        ImageView adPicture = dialog.findViewById(R.id.img_ad);
        waitFor(() -> {
            // Picasso hands its results over after a 200 ms batch delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return adPicture.getDrawable() instanceof BitmapDrawable && shadowOf(adPicture.getDrawable()).getCreatedFromResId() <= 0;
        });
        // Home while it rings: the next poll of the same call opens no second ringing screen.
        ring.pause().stop();
        poll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ring.start().resume();

        dialog.findViewById(R.id.btn_reject).performClick();
        waitFor(() -> first.has("bye"));
        assertFalse(CallRoutes.call(first.received().get(0).getString("room")).open);
        assertTrue(ring.get().isFinishing());
        assertFalse(ringtonePlaying(ring.get()));
        ring.pause().stop().destroy();

        // She calls again; the next poll rings, and the user takes it.
        RoomPeer second = CallRoutes.callFrom(2, 1, 1002, 0);
        poll();
        ActivityCalling screen = ringing().get();
        assertEquals("Incoming audio call", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.title_type_calling)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_accept).performClick();
        waitFor(() -> second.has("answer") && second.has("candidate") && text(screen, R.id.title_timer).compareTo("00:01") >= 0);
        assertFalse(ringtonePlaying(screen));
        ChatRoutes.Message call = CallRoutes.call(second.received().get(0).getString("room"));
        waitFor(() -> call.vstatus == 2);
        assertTrue(call.open);
        callBar(screen, 4).performClick();
    }

    @Test
    public void inCallControlsReachTheOtherSideAndItsHangUpEndsTheCall() throws Exception {
        RoomPeer anna = CallRoutes.callFrom(2, 1, 1002, 1);
        ActivityController<ActivityCalling> call = answeredCall(anna);
        ActivityCalling screen = call.get();
        String room = anna.received().get(0).getString("room");

        // Video off and on again: Anna is told each time.
        View video = screen.findViewById(R.id.btn_toogle_video);
        video.performClick();
        waitFor(() -> anna.has("video") && !anna.last("video").getBoolean("on"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.container_not_load_video).getVisibility());
        // Home and back with the video off: the camera stays off.
        waitFor(() -> videoStopped());
        call.pause().stop().restart().resume();
        Thread.sleep(300);
        assertTrue(videoStopped());
        video.performClick();
        waitFor(() -> anna.last("video").getBoolean("on"));
        assertEquals(View.GONE, screen.findViewById(R.id.container_not_load_video).getVisibility());

        // Anna turns her video off: the screen says so; on again: the notice goes.
        anna.sendVideo(false);
        waitFor(() -> screen.findViewById(R.id.container_answer_off_video).getVisibility() == View.VISIBLE);
        assertEquals("The other side turned off the video", text(screen, R.id.title_status_calling));
        anna.sendVideo(true);
        waitFor(() -> screen.findViewById(R.id.container_answer_off_video).getVisibility() == View.GONE);

        // Mute and unmute the microphone.
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.btn_toogle_audio).performClick();
        assertTrue(audio.isMicrophoneMute());
        screen.findViewById(R.id.btn_toogle_audio).performClick();
        assertFalse(audio.isMicrophoneMute());
        screen.findViewById(R.id.btn_switch_camera).performClick();

        // The chat over the call: Anna's chat about the ad, with the call bar and its timer.
        callBar(screen, 3).performClick();
        call.pause().stop();
        ActivityController<ActivityChat> over = started(ActivityChat.class);
        ActivityChat chat = over.get();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.action_bar).getVisibility());
        assertEquals("Anna Smirnova", text(chat, R.id.title_video_chat_companion_name));
        assertEquals("Video call", text(chat, R.id.title_video_chat_type));
        String shown = text(chat, R.id.title_time_video_chat);
        waitFor(() -> !text(chat, R.id.title_time_video_chat).equals(shown) && !text(chat, R.id.title_time_video_chat).isEmpty());
        chat.onBackPressed();
        over.pause().stop().destroy();
        call.restart().resume();

        // Anna hangs up: the call ends here (notice, timer stopped); the user leaves with the red button.
        anna.bye();
        waitFor(() -> screen.findViewById(R.id.container_answer_off_video).getVisibility() == View.VISIBLE);
        assertEquals("The other side ended the call", text(screen, R.id.title_status_calling));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = text(screen, R.id.title_timer);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, text(screen, R.id.title_timer));
        callBar(screen, 4).performClick();
        waitFor(() -> !CallRoutes.call(room).open);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void manualStartBitratesThatAreNoNumbersLeaveTheCallToItsDefaults() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_startvideobitrate_key), "Manual")
                .putString(app.getString(R.string.pref_startvideobitratevalue_key), "fast")
                .putString(app.getString(R.string.pref_startaudiobitrate_key), "Manual")
                .putString(app.getString(R.string.pref_startaudiobitratevalue_key), "high").commit();
        RoomPeer anna = CallRoutes.callFrom(2, 1, 1002, 1);
        callBar(answeredCall(anna).get(), 4).performClick();
        waitFor(() -> anna.has("bye"));
    }

    @Test
    public void theCallScreenDestroyedWhileItsChatIsInFrontEndsTheCall() throws Exception {
        RoomPeer anna = CallRoutes.callFrom(2, 1, 1002, 1);
        ActivityController<ActivityCalling> call = answeredCall(anna);
        ChatRoutes.Message m = CallRoutes.call(anna.received().get(0).getString("room"));
        callBar(call.get(), 3).performClick();
        started(ActivityChat.class);
        call.pause().stop().destroy();
        waitFor(() -> anna.has("bye") && !m.open);
    }

    @Test
    public void callsStartFromTheAdScreenTheSellersPageAndAnOrder() throws Exception {
        signIn("user@market.example", "secret");
        ActivityMain main = Launcher.launch();
        tapFeedAd(main, 1024);
        ActivityDescriptionAd ad = started(ActivityDescriptionAd.class).get();
        callToAnnaStarted(ad, R.id.btn_contact_audio, 1024, 2);

        ((View) ad.findViewById(R.id.img_avatar).getParent()).performClick();
        ActivitySeller seller = started(ActivitySeller.class).get();
        callToAnnaStarted(seller, R.id.btn_contact_video, 0, 1);

        // In "Deals": order 501, user 1 bought Anna's ad 1016; order 502 (sales), Anna bought his ad 1025.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.deals, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        ActivityMyOrders orders = started(ActivityMyOrders.class).get();
        for (long[] tab : new long[][]{{R.id.container_buy, 501}, {R.id.container_sales, 502}}) {
            RecyclerView rows = orders.findViewById((int) tab[0]).findViewById(R.id.recycler_items);
            waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 2000);
            for (int i = 0; i < rows.getChildCount(); i++)
                if (Long.valueOf(tab[1]).equals(rows.getChildAt(i).getTag())) rows.getChildAt(i).performClick();
            ActivityOrder order = started(ActivityOrder.class).get();
            callToAnnaStarted(order, R.id.btn_contact_video, 0, 1);
        }
    }
}
