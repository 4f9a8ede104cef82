package http;

import android.text.TextUtils;

/**
 * One request built by ServerRequestFactory: the full URL (with the query string for GET) and the
 * multipart body text for POST. HttpManager sends it.
 */
public class ServerRequest {

    private String urlString;
    private String postParamsString = "";

    public ServerRequest(String urlString) {
        this.urlString = urlString;
    }

    public void appendPostParamsString(String params) {
        if (params != null) {
            postParamsString += params;
        }
    }

    /**
     * Adds "?" + params to the URL ("&" when the URL already has a query); empty params add
     * nothing.
     */
    public void appendGetParamsString(String params) {
        if (!TextUtils.isEmpty(params)) {
            urlString += (urlString.contains("?") ? "&" : "?") + params;
        }
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public String getPostParamsString() {
        return postParamsString;
    }
}
