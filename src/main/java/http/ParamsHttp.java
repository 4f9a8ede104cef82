package http;

import android.text.TextUtils;

/**
 * The server's base address and small helpers for building request data.
 */
public class ParamsHttp {

    public static final String URL_HOST = "https://www.market.example";

    private static final String BOUNDARY_LINE = "--------WebKitFormBoundary1rge05aw4kQhEt93";

    /**
     * Turns an image path sent by the server into an absolute URL: null or "" gives "", a value
     * starting with "http" is returned unchanged, anything else is put under URL_HOST.
     */
    public static String getUrlImageToPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith("http")) {
            return path;
        }
        return URL_HOST + (path.startsWith("/") ? "" : "/") + path;
    }

    /**
     * One multipart text part in the same format as ServerRequestFactory writes; parts can be
     * joined with +=.
     */
    public static String generateResponseBodyPart(String key, String value) {
        return BOUNDARY_LINE + "\r\n"
                + "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                + value + "\r\n";
    }
}
