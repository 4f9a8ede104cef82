// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A reply of the stand-in: status, content type, body bytes and Set-Cookie headers.
 */
public class Response {

    private int status = 200;
    private String contentType;
    private byte[] body;
    private final List<String> setCookies = new ArrayList<>();

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    public static Response json(JSONObject obj) {
        return new Response(200, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Response json(JSONArray arr) {
        return new Response(200, "application/json; charset=utf-8", arr.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"status":"ok"} */
    public static Response ok() {
        return json(obj("status", "ok"));
    }

    /** {"status":"error","errcode":errcode} with HTTP 200, as the app's readers expect errors in the body. */
    public static Response error(String errcode) {
        return json(obj("status", "error", "errcode", errcode));
    }

    public static Response png(byte[] png) {
        return new Response(200, "image/png", png);
    }

    public static Response notFound(String what) {
        return new Response(404, "text/plain; charset=utf-8", ("not found: " + what).getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a JSONObject from key, value pairs. */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                o.put((String) keyValues[i], keyValues[i + 1] == null ? JSONObject.NULL : keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public Response setStatus(int status) {
        this.status = status;
        return this;
    }

    public Response addCookie(String setCookieValue) {
        setCookies.add(setCookieValue);
        return this;
    }

    public int getStatus() {
        return status;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public List<String> getSetCookies() {
        return setCookies;
    }
}
