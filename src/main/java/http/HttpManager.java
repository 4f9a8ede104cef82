/*
 * Turns a parameter map into one HTTP exchange: execute() queues a task on a shared daemon pool,
 * and its sendRequest() builds the URL and body with ServerRequestFactory, attaches stored cookies
 * that match the URL, writes a multipart body for POST, stores any Set-Cookie replies and reads
 * the body only after a 2xx status. Matching and parsing share one CookieSpec and one CookieOrigin
 * per request, so cookies are sent and stored under the same host, port, path and https rules.
 * Each execute() call sends the request again.
 */
package http;

import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.cookie.CookieOrigin;
import cz.msebera.android.httpclient.cookie.CookieSpec;
import cz.msebera.android.httpclient.cookie.MalformedCookieException;
import cz.msebera.android.httpclient.impl.cookie.BestMatchSpec;
import cz.msebera.android.httpclient.message.BasicHeader;
import utils.DebugKeys;

/**
 * Sends one request described by a ProtocolDataConvert-style map ("method", "response_type",
 * "data_post", "file_name") and answers on the callback: 2xx gives obtainMessage(0, body bytes),
 * any failure gives sendEmptyMessage(0).
 *
 * The request runs on its own background thread, so execute() may be called from any thread,
 * with or without a Looper (the main thread, java.util.Timer threads).
 *
 * Cookies come from and go back to the same PersistentCookieStore the loopj client uses, matched
 * and parsed with the same "best match" cookie rules, so the session is shared between both.
 */
public class HttpManager {

    private static final String TAG = "BOARD [HttpManager]";

    /**
     * The Content-Type header carries this boundary bare, while each part opens with two hyphens
     * plus it, and the body ends with two hyphens, it, two more hyphens and CRLF.
     */
    private static final String BOUNDARY = "------WebKitFormBoundary1rge05aw4kQhEt93";
    private static final String BOUNDARY_LINE = "--" + BOUNDARY;
    private static final String BOUNDARY_CLOSE = BOUNDARY_LINE + "--\r\n";

    /**
     * Milliseconds, applied separately to connecting and to each read, so a whole request can last
     * longer than 30 s.
     */
    private static final int TIMEOUT = 30000;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A task takes an idle thread or a new one, so requests run in parallel with no fixed limit;
     * daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private Map<String, Object> params;
    private Handler callback;
    private PersistentCookieStore cookieStore;

    public HttpManager(Map<String, Object> params, Handler callback, PersistentCookieStore cookieStore) {
        this.params = params;
        this.callback = callback;
        this.cookieStore = cookieStore;
    }

    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] body = null;
                // Any exception, including a malformed URL or a failed cast of a map value, is
                // logged and ends as the empty message below.
                try {
                    body = sendRequest();
                } catch (Exception e) {
                    Log.e(TAG, "request failed: " + params.get("method"), e);
                }

                if (body != null) {
                    callback.sendMessage(callback.obtainMessage(0, body));
                } else {
                    callback.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Returns the body of a 2xx reply, or null for any other status.
     */
    private byte[] sendRequest() throws Exception {
        // Any value other than exactly "POST" leaves the connection on its default GET method.
        String responseType = (String) params.get("response_type");

        ServerRequestFactory factory = new ServerRequestFactory();
        // The file list is read later from this same factory instance, after it has built the
        // request.
        ServerRequest request = factory.getRequestWithParams(params, responseType);

        URL url = new URL(request.getUrlString());
        if (DebugKeys.isShowLogHttpManager) {
            Log.d(TAG, responseType + " " + url);
        }

        String path = url.getPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        // The secure flag is true only for https, so cookies marked Secure match only such
        // requests.
        CookieOrigin origin = new CookieOrigin(url.getHost(), port, path, "https".equalsIgnoreCase(url.getProtocol()));
        CookieSpec cookieSpec = new BestMatchSpec();

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);

            // Request headers must be set before the output stream or the response code opens the
            // connection.
            addCookies(connection, cookieSpec, origin);

            if ("POST".equals(responseType)) {
                byte[] body = createPostBody(request, factory.getArrayFiles(), (String) params.get("file_name"));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                // The body is built whole in memory so its exact length is known; fixed-length
                // mode sends Content-Length and expects exactly that many bytes.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            // Stored before the status check, so cookies set by an error reply such as 401 or 500
            // still reach the shared store.
            saveCookies(connection, cookieSpec, origin);

            if (DebugKeys.isShowLogHttpManager) {
                Log.d(TAG, "reply " + code + " " + url);
            }

            if (code < 200 || code >= 300) {
                return null;
            }
            // readAll closes the stream; disconnect in finally runs on every path, including the
            // null return for a non-2xx status.
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The factory's text parts, then one image/png part per file, then the closing boundary
     * (the factory writes the closer itself only when there are no files).
     */
    private byte[] createPostBody(ServerRequest request, ArrayList<byte[]> files, String fileName) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String text = request.getPostParamsString();
        // The factory's text parts come first and the files follow as further parts; with two
        // files and file_name "photo", both parts get name "photo" and filename "photo.png".
        body.write(text.getBytes(UTF_8));

        if (files != null) {
            for (byte[] file : files) {
                String partHeader = BOUNDARY_LINE + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + ".png\"\r\n"
                        + "Content-Type: image/png\r\n\r\n";
                body.write(partHeader.getBytes(UTF_8));
                body.write(file);
                body.write("\r\n".getBytes(UTF_8));
            }
        }

        // The closing delimiter is added only when the factory text does not already end with it,
        // so it is not written a second time.
        if (!text.endsWith(BOUNDARY_CLOSE)) {
            body.write(BOUNDARY_CLOSE.getBytes(UTF_8));
        }
        return body.toByteArray();
    }

    private void addCookies(HttpURLConnection connection, CookieSpec cookieSpec, CookieOrigin origin) {
        List<Cookie> matched = new ArrayList<>();
        Date now = new Date();
        for (Cookie cookie : cookieStore.getCookies()) {
            // Expired cookies are dropped by the current date here, and match() applies the
            // domain, port, path and Secure rules against the origin.
            if (!cookie.isExpired(now) && cookieSpec.match(cookie, origin)) {
                matched.add(cookie);
            }
        }

        if (DebugKeys.isShowLogHttpManagerCookies) {
            Log.d(TAG, "send cookies " + matched);
        }

        // With no matches, no Cookie header is added at all; addRequestProperty appends, so every
        // header formatCookies returns is kept.
        if (!matched.isEmpty()) {
            for (Header header : cookieSpec.formatCookies(matched)) {
                connection.addRequestProperty(header.getName(), header.getValue());
            }
        }
    }

    private void saveCookies(HttpURLConnection connection, CookieSpec cookieSpec, CookieOrigin origin) {
        // HttpURLConnection lists the status line under a null key, which the null check skips;
        // header names are compared ignoring case.
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String value : entry.getValue()) {
                try {
                    // One Set-Cookie value can parse into several cookies; when validate() throws
                    // MalformedCookieException, the catch skips the rest of that value, while
                    // cookies already added stay stored.
                    for (Cookie cookie : cookieSpec.parse(new BasicHeader("Set-Cookie", value), origin)) {
                        cookieSpec.validate(cookie, origin);
                        cookieStore.addCookie(cookie);
                        if (DebugKeys.isShowLogHttpManagerCookies) {
                            Log.d(TAG, "save cookie " + cookie);
                        }
                    }
                } catch (MalformedCookieException e) {
                    Log.w(TAG, "cookie skipped: " + value, e);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8 KB chunks until read() returns -1; the finally closes the stream even
            // when a read throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
