package launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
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
