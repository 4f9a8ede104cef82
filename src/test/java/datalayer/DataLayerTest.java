/*
 * Runs data-layer calls against the stub server and checks what lands in the local database, what
 * the server receives, and what sign-in returns. Each test starts a network call and then blocks
 * in waitFor until a database count or a Handler-filled reference shows the reply has arrived.
 * Only after that wait does it assert. The multipart test depends on the cookie store from
 * ManagerNet being the one handed to HttpManager, so the loopj call that fills that store has to
 * run first.
 */
package datalayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.PersistentCookieStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cz.msebera.android.httpclient.cookie.Cookie;
import http.HttpManager;
import launcher.AppTestBase;
import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;
import model.Ad;
import model.Adatr;
import model.Adclass;
import model.Category;
import model.ExtendedModel;
import model.FreeAtrValue;
import stubserver.Request;
import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class DataLayerTest extends AppTestBase {

    @Test
    public void referenceAndAdRepliesGoIntoTheLocalDatabaseAndBack() throws Exception {
        // The request reports nothing back here; the assertions read only from the database, so
        // the wait on the category count holds them until parsed rows exist.
        ManagerNet.responseGetReference();
        waitFor(() -> Category.getCount() > 0);
        Category transport = Category.getByTitle("Transport");
        assertNotNull(transport);
        assertEquals(0, transport.getParent());
        // Transport is top-level (parent 0), and the stub reference gives it three child
        // categories, counted by its server id.
        assertEquals(3, Category.getCountChild(transport.getServerId()));
        Adclass vehicles = ExtendedModel.find(Adclass.class, 1);
        List<Adatr> attributes = Adatr.getAllByAdClass(vehicles);
        assertTrue(attributes.size() >= 5);
        assertTrue(attributes.get(0).getAtts().contains("type="));

        final AtomicReference<Ad> read = new AtomicReference<>();
        // Parsing runs in the handler on the main looper. A parse exception is rethrown as an
        // AssertionError so the test fails with its cause.
        ManagerNet.responseGetAd(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    read.set(ManagerJSONParsing.parseAd((byte[]) msg.obj));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }, 1014L);
        // read is set only after parseAd returns, so the ad can then be looked up with 1014, the
        // id passed to responseGetAd.
        waitFor(() -> read.get() != null);
        Ad ad = ExtendedModel.find(Ad.class, 1014);
        assertEquals("iPhone 13 128 GB", ad.getTitle());
        // The price is compared as a floating value within 0.001.
        assertEquals(52000, ad.getPrice(), 0.001);
        assertEquals(3, ad.getClubable().getServerId());
        assertEquals("Memory", FreeAtrValue.getByAd(ad).get(0).getTitle());
        assertTrue(ad.getPictureUrlSmall().startsWith("https://www.market.example/app/api-loadimage?obj=1014"));
    }

    @Test
    public void httpManagerSendsMultipartWithTheSessionCookieAndHandsTheReplyOn() throws Exception {
        // seen keeps the request as the route received it, so the assertions below check what
        // actually went over the wire.
        final AtomicReference<Request> seen = new AtomicReference<>();
        // The route echoes the posted text_message back in a JSON reply with status 0.
        StubServer.route("testecho", request -> {
            seen.set(request);
            return Response.json(Response.obj("status", 0, "text", request.param("text_message")));
        });
        // A loopj call first, so that the session cookie is in the shared store.
        final AtomicReference<Message> face = new AtomicReference<>();
        ManagerNet.responseFace(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message, because the looper recycles the original
                // once handleMessage returns.
                face.set(Message.obtain(msg));
            }
        }, 0);
        waitFor(() -> face.get() != null);
        PersistentCookieStore store = ManagerNet.getMyCookieStore();
        String session = null;
        // If several JSESSIONID cookies were stored, the last one in the store's order wins.
        for (Cookie c : store.getCookies()) if (c.getName().equals("JSESSIONID")) session = c.getValue();
        assertNotNull(session);

        // A 5×3 PNG goes into the cache directory; decoding the uploaded part to width 5 at the
        // end proves the file arrived intact.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The method value names the stub route and data_post holds the fields in insertion order.
        // post_file lists file paths, and file_name is the part name the server sees, which is
        // read back as "tmpfoto".
        Map<String, Object> params = new HashMap<>();
        LinkedHashMap<String, Object> post = new LinkedHashMap<>();
        post.put("text_message", "Hello, seller");
        post.put("post_file", new String[]{file.getAbsolutePath()});
        params.put("method", "testecho");
        params.put("response_type", "POST");
        params.put("data_post", post);
        params.put("file_name", "tmpfoto");
        final AtomicReference<Message> reply = new AtomicReference<>();
        // The same store is passed in so this request carries the session cookie the loopj call
        // obtained.
        new HttpManager(params, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set(Message.obtain(msg));
            }
        }, store).execute();
        waitFor(() -> reply.get() != null);

        assertEquals(0, reply.get().what);
        assertTrue(new String((byte[]) reply.get().obj, "UTF-8").contains("Hello, seller"));
        // The server saw the very session value loopj stored, not a new session.
        assertEquals(session, seen.get().cookie("JSESSIONID"));
        assertTrue(seen.get().header("Content-Type").startsWith("multipart/form-data"));
        assertEquals("Hello, seller", seen.get().param("text_message"));
        byte[] part = seen.get().file("tmpfoto").bytes;
        assertEquals(5, BitmapFactory.decodeByteArray(part, 0, part.length).getWidth());
    }

    @Test
    public void signInKeepsTheUserAndAWrongPasswordDoesNot() {
        // signIn returns 1 for the right password and 0 for the wrong one, and the current user is
        // read after the successful call.
        assertEquals(1, signIn("user@market.example", "secret"));
        assertEquals("user@market.example", ManagerApplication.getInstance().getCurrentUser().getEmail());
        assertEquals(0, signIn("user@market.example", "wrong"));
    }
}
