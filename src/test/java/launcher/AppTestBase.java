package launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import managers.ManagerAd;
import managers.ManagerApplication;
import managers.ManagerChats;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import managers.ManagerOrders;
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
