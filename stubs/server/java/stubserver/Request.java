// Local stand-in of the app's server for tests and the start command: not the real server.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One request to the stand-in: method, path, query and form parameters (multi-valued, decoded),
 * multipart text fields and file parts, cookies and the session.
 */
public class Request {

    /** A file part of a multipart/form-data body. */
    public static class FilePart {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        FilePart(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final String method;
    private final String path;
    private final String rawQuery;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final Map<String, List<String>> form = new LinkedHashMap<>();
    private final Map<String, List<FilePart>> files = new LinkedHashMap<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private Session session;

    /**
     * @param headers header names in lower case
     */
    public Request(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body) {
        this.method = method.toUpperCase(Locale.ROOT);
        this.path = path;
        this.rawQuery = rawQuery;
        this.headers = headers;
        this.body = body == null ? new byte[0] : body;

        parseUrlEncoded(rawQuery, query);
        parseCookies();

        String contentType = header("content-type");
        if (contentType != null) {
            String ct = contentType.toLowerCase(Locale.ROOT);
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                parseUrlEncoded(new String(this.body, StandardCharsets.UTF_8), form);
            } else if (ct.startsWith("multipart/form-data")) {
                String boundary = headerParam(contentType, "boundary");
                if (boundary != null)
                    parseMultipart(boundary);
            }
        }
    }

    // region accessors

    public String method() {
        return method;
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public String path() {
        return path;
    }

    /** The query string as it arrived (still percent-encoded), or "" when there is none. */
    public String rawQuery() {
        return rawQuery == null ? "" : rawQuery;
    }

    public byte[] body() {
        return body;
    }

    public String header(String name) {
        List<String> v = headers.get(name.toLowerCase(Locale.ROOT));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** First value of a query, form or multipart text parameter (query first), or null. */
    public String param(String name) {
        List<String> v = params(name);
        return v.isEmpty() ? null : v.get(0);
    }

    /** Every value of a parameter: query values first, then form/multipart values. */
    public List<String> params(String name) {
        List<String> result = new ArrayList<>();
        if (query.containsKey(name)) result.addAll(query.get(name));
        if (form.containsKey(name)) result.addAll(form.get(name));
        return result;
    }

    public boolean hasParam(String name) {
        return query.containsKey(name) || form.containsKey(name);
    }

    public long longParam(String name, long def) {
        String v = param(name);
        if (v == null) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int intParam(String name, int def) {
        return (int) longParam(name, def);
    }

    public Map<String, List<String>> query() {
        return Collections.unmodifiableMap(query);
    }

    /** Form parameters of a urlencoded POST, or the text fields of a multipart POST. */
    public Map<String, List<String>> form() {
        return Collections.unmodifiableMap(form);
    }

    public FilePart file(String name) {
        List<FilePart> v = files.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public Map<String, List<FilePart>> files() {
        return Collections.unmodifiableMap(files);
    }

    public String cookie(String name) {
        return cookies.get(name);
    }

    public Map<String, String> cookies() {
        return Collections.unmodifiableMap(cookies);
    }

    public Session session() {
        return session;
    }

    void setSession(Session session) {
        this.session = session;
    }

    /** The signed-in user of this request's session, or null. */
    public Store.User user() {
        return session == null || session.userId == 0 ? null : Store.get().users.get(session.userId);
    }

    public long userId() {
        return session == null ? 0 : session.userId;
    }

    // endregion

    // region parsing

    private static void parseUrlEncoded(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(into, decode(k, true), decode(v, true));
        }
    }

    private static void add(Map<String, List<String>> into, String k, String v) {
        List<String> list = into.get(k);
        if (list == null) {
            list = new ArrayList<>();
            into.put(k, list);
        }
        list.add(v);
    }

    /**
     * Percent-decodes UTF-8; a '%' not followed by two hex digits stays as it is.
     */
    public static String decode(String s, boolean plusAsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && plusAsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    b = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /**
     * Cookie header: "a=1; _reg_c=msk;spb;; JSESSIONID=x". The client sends `_reg_c` unquoted,
     * so a piece without '=' continues the previous cookie's value.
     */
    private void parseCookies() {
        List<String> all = headers.get("cookie");
        if (all == null) return;
        for (String header : all) {
            String last = null;
            for (String piece : header.split(";")) {
                String p = piece.trim();
                int eq = p.indexOf('=');
                if (eq > 0) {
                    String name = p.substring(0, eq).trim();
                    String value = p.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    if (!name.startsWith("$")) {
                        cookies.put(name, value);
                        last = name;
                    }
                } else if (last != null) {
                    cookies.put(last, cookies.get(last) + ";" + p);
                }
            }
        }
    }

    private static String headerParam(String headerValue, String param) {
        for (String piece : headerValue.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith(param + "=")) {
                String v = p.substring(param.length() + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
                    v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int len = body.length;
        int pos = indexOf(body, delim, 0, len);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < len && body[start] == '-' && body[start + 1] == '-')
                break;
            if (start < len && body[start] == '\r') start++;
            if (start < len && body[start] == '\n') start++;
            int next = indexOf(body, delim, start, len);
            int end = next < 0 ? len : next;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            else if (end - 1 >= start && body[end - 1] == '\n')
                end -= 1;
            parsePart(start, end);
            pos = next;
        }
    }

    private void parsePart(int start, int end) {
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, sep, start, end);
        int contentStart;
        if (headerEnd < 0) {
            headerEnd = end;
            contentStart = end;
        } else {
            contentStart = headerEnd + sep.length;
        }
        String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        String contentType = null;
        for (String line : headerText.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String h = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String v = line.substring(colon + 1).trim();
            if (h.equals("content-disposition")) {
                name = headerParam(v, "name");
                filename = headerParam(v, "filename");
            } else if (h.equals("content-type")) {
                contentType = v;
            }
        }
        if (name == null) return;
        byte[] content = new byte[Math.max(0, end - contentStart)];
        System.arraycopy(body, contentStart, content, 0, content.length);
        if (filename != null) {
            List<FilePart> list = files.get(name);
            if (list == null) {
                list = new ArrayList<>();
                files.put(name, list);
            }
            list.add(new FilePart(name, filename, contentType, content));
        } else {
            add(form, name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from, int to) {
        outer:
        for (int i = Math.max(0, from); i <= to - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // endregion
}
