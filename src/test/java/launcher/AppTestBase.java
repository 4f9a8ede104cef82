package launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import activity.ActivityMain;
import com.mifors.akano.R;
import managers.ManagerAd;
import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerOrders;
import utils.SearchItem;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server with its seed data before each test; waits for replies on the paused main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        // The app keeps its cookie store in a static: no earlier test's session or region leaks in.
        ManagerNet.getMyCookieStore().clear();
    }

    /** Requests under way, the app's singletons and the chat timers outlive one test's application: start each test afresh. */
    @After
    public void forgetSingletons() throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ManagerChats.getInstance().stopTimerGetChats();
        ManagerChats.getInstance().stopTimerGetNumMessage();
        for (Class<?> c : new Class<?>[]{ManagerAd.class, ManagerChats.class, ManagerOrders.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The city question was answered before and position checks are off: no region cookie, the feed lists every region's ads. */
    public static void cityAnsweredBefore() {
        ManagerApplication.getInstance().getSharedManager().putKeyBoolean("is_show_dialog_check_posittion", true);
    }

    /** Signs in through the app's own call and parser, as the login screen does; returns usr_id. */
    public static long signIn(String login, String password) {
        final long[] id = {-1};
        ManagerNet.responseLogin(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                id[0] = msg.obj == null ? 0 : ManagerJSONParsing.parseLogin((byte[]) msg.obj, true);
            }
        }, login, password);
        waitFor(() -> id[0] >= 0);
        if (id[0] > 0) {
            ManagerApplication.getInstance().getSharedManager().putKeyLong("usr_id", id[0]);
            ManagerApplication.getInstance().completeLoginUser();
        }
        return id[0];
    }

    /** Waits for `from` to start a screen of the class (other starts are passed over); its intent. */
    public static Intent startedIntent(Activity from, Class<?> cls) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** Taps the ad in the main screen's feed. */
    public static void tapFeedAd(ActivityMain main, long id) {
        GridView grid = main.findViewById(R.id.container_search_items);
        ListAdapter a = grid.getAdapter();
        int pos = 0;
        while (((SearchItem) a.getItem(pos)).getId() != id) pos++;
        grid.performItemClick(a.getView(pos, null, grid), pos, a.getItemId(pos));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }
}
