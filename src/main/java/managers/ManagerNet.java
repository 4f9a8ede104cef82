/*
 * Wraps the app's calls to the marketplace web API as static methods. Most build a URL or form
 * fields and go through httpGet, httpPost or their what-carrying variants, which check
 * connectivity, attach the shared persistent cookie store and hand the raw response bytes to a
 * caller's Handler as msg.obj (null on failure). Profile save, image upload and chat build a
 * parameter map for HttpManager instead. Saving an ad is a Handler-driven chain: get a server id
 * for a local draft, sync free attributes, post the fields, then send gallery items one at a time.
 * The chain keeps its progress in static fields, so a second save started mid-chain overwrites
 * them.
 */
package managers;

import activity.ActivityLocationSuggestion;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.mifors.akano.R;

import cz.msebera.android.httpclient.Header;

import http.HttpManager;
import http.ParamsHttp;
import http.ProtocolDataConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Ad;
import model.AtrValue;
import model.Clubable;
import model.FreeAtrValue;
import model.ItemGalery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import social.SocialAccessToken;

public class ManagerNet {

    private final static String TAG = "MARKET [" + ManagerNet.class.getSimpleName() +"]";
    private static AsyncHttpClient client; // used from threads with a Looper
    private static AsyncHttpClient syncClient; // used from threads without a Looper
    /**
     * Built lazily by getMyCookieStore and by several request methods that repeat the same null
     * check, so one store is shared by the request paths below and cookies set by one call are
     * seen by the next.
     */
    private static PersistentCookieStore myCookieStore;
    /**
     * Ad being saved by the chained upload; set by saveAdOnServer and responseAddAd, read by the
     * upload Handlers, and nulled by clearVariablesResponseAd when the chain ends.
     */
    private static Ad savingAd;
    /**
     * Local id of the gallery item whose request is in flight, set by responseSendMediaContent and
     * used by the upload Handlers to reload that row when the reply arrives.
     */
    private static long savingItemGalleryId;
    /**
     * Status to apply to the ad once saving succeeds; it is posted as the status field and echoed
     * as msg.obj in the final what 200 message.
     */
    public static int savingStatus;

    /**
     * Fallback target for httpGet, httpGetReturnWhat and httpPost when the caller passes a null
     * Handler; it receives the message and does nothing with it. Like the other static Handlers
     * here, the no-argument constructor binds it to the Looper of the thread that loads this
     * class.
     */
    private static Handler callbackDefault = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.obj!=null){
            }
        }
    };


    // region Common HttpAsyncRequest
    public  static void httpGet(final Handler callback, String linkAPI){
        // When connected, both outcomes arrive as what 0: on success msg.obj holds the response
        // bytes, on failure msg.obj is null, so callers tell the cases apart by obj. With no
        // connection nothing is requested and no message is sent at all. The cookie store is
        // attached before each request.
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            getClient().setCookieStore(getMyCookieStore());
            getClient().get(linkAPI, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            // Any error body in bytes is not forwarded; the caller only sees a
                            // message with a null obj.
                            showError(statusCode);
                            throwable.printStackTrace();
                            if(callback!=null){
                                callback.sendEmptyMessage(0);
                            }else{
                                callbackDefault.sendEmptyMessage(0);
                            }
                        }

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onSuccess(int code, Header[] headers, byte[] bytes) {
                            if(callback!=null){
                                callback.sendMessage(callback.obtainMessage(0,bytes));
                            }else{
                                callbackDefault.sendMessage(callbackDefault.obtainMessage(0, bytes));
                            }
                        }});
        }

    }

    /**
     * Same as httpGet but both outcomes carry the caller's what, letting one Handler serve several
     * requests at once; responseGetAd uses it to tag the reply with the ad id.
     */
    public  static void httpGetReturnWhat(final Handler callback, String linkAPI, final int what){
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            getClient().setCookieStore(getMyCookieStore());
            getClient().get(linkAPI, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            showError(statusCode);
                            throwable.printStackTrace();
                            if(callback!=null)
                                callback.sendEmptyMessage(what);
                            else callbackDefault.sendEmptyMessage(what);
                        }

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onSuccess(int code, Header[] headers, byte[] bytes) {
                            if(callback!=null)
                                callback.sendMessage(callback.obtainMessage(what,bytes));
                            else callbackDefault.sendMessage(callbackDefault.obtainMessage(what, bytes));
                        }});
        }

    }

    /**
     * POST counterpart of httpGet: params go as form fields, results arrive as what 0 with the
     * bytes or a null obj, and a null callback falls back to callbackDefault.
     */
    public  static void httpPost(final Handler callback, String linkAPI, RequestParams param){
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            getClient().setCookieStore(getMyCookieStore());
            getClient().post(linkAPI, param, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    showError(statusCode);
                    throwable.printStackTrace();
                    if(callback!=null){
                        callback.sendEmptyMessage(0);
                    }else{
                        callbackDefault.sendEmptyMessage(0);
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    if(callback!=null){
                        callback.sendMessage(callback.obtainMessage(0,bytes));
                    }else{
                        callbackDefault.sendMessage(callbackDefault.obtainMessage(0, bytes));
                    }
                }});
        }
    }

    /**
     * POST that tags both outcomes with the caller's what; unlike the other three helpers it has
     * no fallback, so with a null callback the result is dropped.
     */
    public  static void httpPostReturnWhat(final Handler callback, String linkAPI, RequestParams param, final int what){
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            getClient().setCookieStore(getMyCookieStore());
            getClient().post(linkAPI, param, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    showError(statusCode);
                    throwable.printStackTrace();
                    if (callback != null) {
                        callback.sendEmptyMessage(what);
                    }
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    if (callback != null) {
                        callback.sendMessage(callback.obtainMessage(what, bytes));
                    }
                }
            });
        }
    }

    /**
     * Maps a failure status to user feedback; 8000 is the only case handled, and every other code
     * returns without any visible effect.
     */
    public static void showError(int statusError){
        switch (statusError){
            case 8000:  ManagerApplication.getInstance().showToast(R.string.message_error_no_connect_network);
                break;
        }
    }


    /**
     * Lazily builds one PersistentCookieStore over the application context; later calls return the
     * same instance, which the request helpers attach to the client before each call.
     */
    public static PersistentCookieStore getMyCookieStore() {
        if (myCookieStore == null) {
            myCookieStore = new PersistentCookieStore(ManagerApplication.getInstance().getApplicationContext());
        }
        return myCookieStore;
    }

    /**
     * Threads without a Looper (for example background workers) cannot get asynchronous callbacks,
     * so they share a blocking SyncHttpClient kept in a field of its own; Looper threads keep the
     * shared asynchronous client.
     */
    public static synchronized AsyncHttpClient getClient() {
        // Looper.myLooper() is null on plain background threads, which selects the blocking
        // client; each kind of thread gets one lazily created shared instance.
        if (Looper.myLooper() == null) {
            if (syncClient == null) {
                syncClient = new SyncHttpClient();
                syncClient.setLoggingEnabled(false);
            }
            return syncClient;
        } else {
            if (client == null) {
                client = new AsyncHttpClient();
            }
        }
        // Logging is switched off on every call for the asynchronous client, whereas the blocking
        // client only has it disabled once at creation.
        client.setLoggingEnabled(false);
        return client;
    }
    // endregion Common HttpAsyncRequest

    public static void responseGetReference(){
        // Loads the reference data and hands the body to ManagerJSONParsing.parseCategories; a
        // failed request only leaves a log line, and when offline nothing happens.
        ManagerNet.httpGet(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.obj!=null){
                    ManagerJSONParsing.parseCategories((byte[]) msg.obj);
                }else{
                    Log.i(TAG, "!!Reference empty");
                }

                super.handleMessage(msg);
            }
        },  "https://www.market.example/app/api-reference");
    }

    public static void responseGetAd(Handler callback, Long serverId){
        int i;
        try{
            // The id must fit an int because it doubles as the reply's what: 12345 becomes what
            // 12345, while 3000000000 throws NumberFormatException and the caller at once gets an
            // empty what 0 instead of a request.
            i = Integer.parseInt(serverId+"");
            httpGetReturnWhat(callback, "https://www.market.example/app/api-getad?obj="+Long.toString(serverId),i);
        }catch (NumberFormatException e){
            if (callback != null)
                callback.sendEmptyMessage(0);
        }
    }


    // Search
    public static void responseSearch(final Handler callback, String searchParameter){
        // Unlike httpGet this does not attach the cookie store to the client; it only builds the
        // store if absent and logs its cookies. searchParameter is appended to the query as given,
        // with no encoding here, and both outcomes arrive as what 0, dropped when callback is
        // null.
        if (ManagerApplication.getInstance().isConnectToInternet(false)) {
            if(myCookieStore == null){
                myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
            }
            Log.i(TAG, "Set coockie: "+myCookieStore.getCookies() + "");
            String url = "https://www.market.example/app/api-search?q="+searchParameter;
            Log.i(TAG, "Url: "+url);
            getClient().get(url, new AsyncHttpResponseHandler() {

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            showError(statusCode);
                            throwable.printStackTrace();
                            if(callback!=null)
                                callback.sendEmptyMessage(0);
                        }

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onSuccess(int code, Header[] headers, byte[] bytes) {
                            if(callback!=null)
                                callback.sendMessage(callback.obtainMessage(0,bytes));
                        }});
        }

    }

    // Face
    public static void responseFace(final Handler callback, long numberPage){
        // Requests page numberPage of api-face through httpGet, so the reply arrives as what 0
        // with bytes or a null obj.
        String url = "https://www.market.example/app/api-face?pg="+numberPage;
        httpGet(callback, url);
    }

    //Searchmore
    public static void responseSearchMore(final Handler callback, Long searchId, int page){
        // Fetches a further page of an earlier search identified by the server's searchid; page is
        // widened to long only for formatting.
        httpGet(callback, "https://www.market.example/app/api-search?searchid="+Long.toString(searchId)+"&pg="+Long.toString(page));
    }

    // Category


    /**
     *
     * @param isFirstRun  if TRUE the response is delivered with what = 1, otherwise with what = 0
     */
    public static void responseCategory(final Handler callback, long categoryId,long searchid, int numberPage, final boolean isFirstRun){
        // With searchid and numberPage both 0 only the category is requested; otherwise both are
        // appended, e.g. category 5, search 77, page 2 gives obj=5&searchid=77&pg=2. This path
        // skips the connectivity check and cookie setup, and dereferences callback on both
        // outcomes, so callback must not be null.
        String url;
        if(searchid == 0 && numberPage == 0){
            url = "https://www.market.example/app/api-navigation?obj="+categoryId;
        }else {
            url = "https://www.market.example/app/api-navigation?obj="+categoryId+"&searchid="+searchid+"&pg="+numberPage;
        }
        Log.i(TAG, "url: "+url);
        getClient().get(url, new AsyncHttpResponseHandler(){

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody){
                        // what 1 marks the first load and 0 a later page, but failures always
                        // arrive as what 0 with a null obj, so the Handler must check obj before
                        // treating what 0 as a page.
                        Message msg = callback.obtainMessage((isFirstRun? 1:0),responseBody);
                        callback.sendMessage(msg);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error){
                        error.printStackTrace();
                        callback.sendEmptyMessage(0);
                    }
                }
        );
    }

    /**
     * Posts filter fields as form parameters to the same navigation endpoint that responseCategory
     * reads with GET.
     */
    public static void responseFilter(final Handler callback, RequestParams params) {
        httpPost(callback, "https://www.market.example/app/api-navigation", params);
    }



    // Authorize and registration
    public static void responseLogin(final Handler callback, String login, String password){
        // Credentials travel as form fields of a POST; any cookie the server sets is kept by the
        // shared store that httpPost attaches, so later calls carry it.
        RequestParams params = new RequestParams();
        params.add("login", login);
        params.add("password", password);
        String url = "https://www.market.example/app/api-auth";
        httpPost(callback, url, params);
    }
    public static void responseReg(final Handler callback, String login, String password, String individ){
        // Registration posts login, password and the individ value as plain form fields; the reply
        // arrives as what 0 with bytes or a null obj.
        RequestParams params = new RequestParams();
        params.add("login",login);
        params.add("password",password);
        params.add("individ",individ);
        String url = "https://www.market.example/app/api-register";
        httpPost(callback, url, params);
    }

    public static void responseConfirm(final Handler callback, String code){
        // Confirmation, resend and remind each post one or two plain fields through httpPost and
        // differ only in endpoint and field names.
        RequestParams params = new RequestParams();
        params.add("code",code);
        String url = "https://www.market.example/app/api-confirm";
        httpPost(callback, url, params);
    }
    public static void responseResend(final Handler callback, String login){
        RequestParams params = new RequestParams();
        params.add("login",login);
        String url = "https://www.market.example/app/api-resendpassword";
        httpPost(callback, url, params);
    }
    public static void responseRemind(final Handler callback, String code, String login){
        RequestParams params = new RequestParams();
        params.add("code",code);
        params.add("login",login);
        String url = "https://www.market.example/app/api-remindpassword";
        httpPost(callback, url, params);
    }
    public static void responseCaptchaReg(final Handler callback, String random) {
        // The captcha requests differ only in the name query value; random is appended to rnd
        // unchanged.
        String url = "https://www.market.example/app/api-capture?name=registercapture&rnd=" + random;
        httpGet(callback, url);
    }

    public static void responseCaptchaRemind(final Handler callback, String random) {
        String url = "https://www.market.example/app/api-capture?name=remindcapture&rnd=" + random;
        httpGet(callback, url);
    }
    public static void responseCaptchaHelp(final Handler callback, String random){
        String url = "https://www.market.example/app/api-capture?name=askemailcapture&rnd="+random;
        httpGet(callback, url);
    }
    public static void responseNewPass(final Handler callback, String code, String newpass){
        // The code and the new password are posted together, the new value under the field name
        // password.
        RequestParams params = new RequestParams();
        params.add("code",code);
        params.add("password",newpass);
        String url = "https://www.market.example/app/api-confirmpasswd";
        httpPost(callback, url, params);
    }
    public static void responseSendProblem(final Handler callback, String name, String email, String problem, String code){
        // The problem text goes out under the field name ask, together with name, email and code.
        RequestParams params = new RequestParams();
        params.add("name",name);
        params.add("email",email);
        params.add("ask",problem);
        params.add("code",code);
        String url = "https://www.market.example/app/api-feedback";
        httpPost(callback, url, params);
    }

    public static void responseOauth(final Handler callback, SocialAccessToken token) {
        // Each field is sent only when non-empty; user_id joins the social prefix and the user id
        // with an underscore, e.g. prefix p and id 42 give p_42. A token with all three empty
        // posts an empty form.
        RequestParams params = new RequestParams();
        if(!TextUtils.isEmpty(token.getUserId())) {
            params.add("user_id", token.getSocialPrefix() + "_" + token.getUserId());
        }
        if (!TextUtils.isEmpty(token.getUserName())) {
            params.add("nick", token.getUserName());
        }
        if (!TextUtils.isEmpty(token.getUrlAvatar())) {
            params.add("avatar", token.getUrlAvatar());
        }

        httpPost(callback, "https://www.market.example/app/api-oauth", params);
    }

    // End Authorize and registration


    public static void responseProfileNewPass(final Handler callback, String newpass){
        // The one new password is sent twice, as passwd and dublpasswd, so both fields always
        // match.
        RequestParams params = new RequestParams();
        params.add("passwd",newpass);
        params.add("dublpasswd",newpass);
        String url = "https://www.market.example/app/api-changepasswd";
        httpPost(callback, url, params);
    }
    public static void responseViewProfile(final Handler callback) {
        String url = "https://www.market.example/app/api-viewprofile";
        httpGet(callback, url);
    }

    public static void responseProfileConfirmPhone(final Handler callback) {
        String url = "https://www.market.example/app/api-confirmphone";
        httpGet(callback, url);
    }
    public static void responseProfileConfirmEmail(final Handler callback) {
        String url = "https://www.market.example/app/api-confirmemail";
        httpGet(callback, url);
    }
    public static void responseProfileConfirmAccount(final Handler callback,String confirmflag, String code ) {
        // confirmflag and code are posted exactly as the caller passes them, with no checks here.
        RequestParams params = new RequestParams();
        params.add("confirmflag",confirmflag);
        params.add("code",code);
        String url = "https://www.market.example/app/api-confirmaccount";
        httpPost(callback, url, params);
    }
    public static void responseProfileSave(final Handler callback, String name, String email, String phone, String feedback,Uri avatarUri, boolean dublic) {
        // The map layout here, response_type, method, data_post and an optional file_name, is the
        // same one responseAddImage builds for HttpManager; data is a LinkedHashMap so the fields
        // keep their insertion order.
        Map<String, Object> params = new HashMap<>();
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();

        data.put("fname",name);
        data.put("email",email);
        data.put("phone",phone);
        if(!TextUtils.isEmpty(feedback)){
            data.put("feedback",feedback);
        }
        // dublic is always sent, as 1 for true and 0 for false.
        if(dublic){
         data.put("dublic","1");
        }else{
            data.put("dublic","0");
        }
        // The avatar is attached only for a non-null URI with a non-empty string form; that string
        // goes into post_file as a one-element array and file_name labels the upload.
        if(!(avatarUri == null || TextUtils.isEmpty(avatarUri.toString()))){
            data.put("post_file",new String[]{avatarUri.toString()});
            params.put("file_name", "avatara");
        }

        params.put("response_type", "POST");
        params.put("method", "editprofile");
        params.put("data_post", data);

        // This path does not go through httpGet or httpPost, so it builds the shared cookie store
        // itself and performs no connectivity check.
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        HttpManager manager = new HttpManager(params, callback, myCookieStore);
        manager.execute();
    }
    // End Profile
    // --------------------------------------------------------------


    public static void responseVideo(Handler callback, String url) {
        // Fetches a full URL supplied by the caller rather than an API path built here.
        httpGet(callback, url);
    }

    public static void responseAddImage(final Handler callback, ItemGalery itemGalery, long adId ,long replacedImageId) {

        Log.i(TAG, "[responseAddImage] itemGalery = "+itemGalery+"  adID = "+adId+ "  replacedImageId = "+replacedImageId);
        Map<String, Object> params = new HashMap<>();
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();


        // ad names the target ad; obj is added only when replacing an existing server image, so
        // replacedImageId 0 means adding a new one.
        data.put("ad",adId);
        if(replacedImageId != 0){
            data.put("obj",replacedImageId);
        }

        if(!TextUtils.isEmpty(itemGalery.getUrlBigPhoto())) {
            String filePath = itemGalery.getUrlBigPhoto().replace("file://", "");
            data.put("post_file", new String[]{filePath});
            params.put("file_name", "tmpfoto");
        }

        params.put("response_type", "POST");

        String method = "addimage";
        // Only a 3D item uploaded fresh uses the pano method, with gtype=2 inside the method
        // string; replacing a 3D item still goes through addimage.
        if(itemGalery.getTypeItem() == ItemGalery.TYPE_3D  && replacedImageId == 0){
            method = "addpano?gtype=2";
        }

        params.put("method", method);
        params.put("data_post", data);

        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        HttpManager manager = new HttpManager(params, callback, myCookieStore);
        manager.execute();
    }

    public static void responseDelImage(final Handler callback, long imageId) {
        RequestParams params = new RequestParams();
        // The image id is sent as obj; responseSendMediaContent uses this request to delete both
        // photos and videos.
        params.add("obj",""+imageId);
                String url = "https://www.market.example/app/api-delimage";
                httpPost(callback, url, params);
    }

    public static void responseAddVideo(final Handler callback, ItemGalery itemGalery, long adId) {
            RequestParams params = new RequestParams();
            // String concatenation turns a null link into the text null rather than failing.
            params.add("ad",""+adId);
            params.add("link", ""+itemGalery.getLink());
                String url = "https://www.market.example/app/api-addvideo?gtype=1";
                httpPost(callback, url, params);
    }
    public static void responseClaimAd(final Handler callback, long adId, int claimtype, String text){
        RequestParams p = new RequestParams();
        // RequestParams.put takes the typed values here, while most other methods add strings;
        // both end up as form fields.
        p.put("ad", adId);
        p.put("claimtype",claimtype);
        p.put("txt",text);
        httpPost(callback, "https://www.market.example/app/api-claim",p);
    }


    public static void responseAdGetMyAd(final Handler callback , int page, int pageSize, int filterType){
        RequestParams params = new RequestParams();
        params.add("page", String.valueOf(page));
        params.add("pageSize", String.valueOf(pageSize));
        // Ad.STATUS_NULL sends no filter field at all; filter 1 is widened to the pair 1,101, and
        // any other value is sent alone, e.g. 3 becomes 3.
        if(filterType != Ad.STATUS_NULL) {
            if(filterType == 1){
                params.add("filter", filterType+","+101);
            }else{
                params.add("filter", String.valueOf(filterType));
            }
        }
        String url = "https://www.market.example/app/api-list";
        httpPost(callback, url, params);
    }

    public static void responseAdChangeStatus(final Handler callback, long serverIdAd , int status){
        RequestParams params = new RequestParams();
        // Single-ad overload: the id is cast to int to serve as what, so the Handler can match the
        // reply to the ad; ids beyond the int range wrap in that cast.
        params.add("list", String.valueOf(serverIdAd));
        params.add("status", String.valueOf(status));
        String url = "https://www.market.example/app/api-status";
        httpPostReturnWhat(callback, url, params, (int) serverIdAd);
    }
    public static void responseAdChangeStatus(final Handler callback, ArrayList<Long> arrId , int status){
        RequestParams params = new RequestParams();
        // List overload: ids are joined with commas into one list field and the reply comes back
        // as plain what 0.
        params.add("list", ManagerApplication.splitArrayToString(arrId,","));
        params.add("status",String.valueOf(status));
        String url = "https://www.market.example/app/api-status";
        httpPost(callback, url, params);
    }

    public static void responseAdOfferMyPrice(final Handler callback, long adId, String myPrice){
        // The offered price is posted as the caller's string, next to the ad id.
        RequestParams p = new RequestParams();
        p.put("ad",adId);
        p.put("myprice",myPrice);
        httpPost(callback, "https://www.market.example/app/api-myprice", p);
    }

    public static void responseAdGetPhone(final Handler callback, long adId){
        // Posts the ad id as obj; the reply bytes reach the Handler as what 0.
        RequestParams p = new RequestParams();
        p.put("obj",adId);
        httpPost(callback,"https://www.market.example/app/api-getphone", p);
    }

    public static void responseAdGetStatPoints(Handler callback, long adId, int periodValue){
        // The period doubles as what so replies for several periods in flight can be told apart.
        RequestParams p = new RequestParams();
        p.put("obj", adId);
        p.put("period", periodValue);
        httpPostReturnWhat(callback, "https://www.market.example/app/api-stat", p, periodValue);
    }

    public static void responseAdMedia(Handler callback, long adId,int typeChat, int idChat, long idClient, int typeMedia){
        // typeMedia is both sent as type_media and echoed as what, so one Handler can track
        // several media types.
        RequestParams p = new RequestParams();
        p.put("product", adId);
        p.put("type_chat", typeChat);
        p.put("chat", idChat);
        p.put("client", idClient);
        p.put("type_media", typeMedia);
        httpPostReturnWhat(callback, "https://www.market.example/app/api-media", p, typeMedia);
    }

    public static void responseCancelMedia(Handler callback, Object idMessage){
        RequestParams p = new RequestParams();
        // idMessage is posted as whatever object the caller passes, converted by
        // RequestParams.put.
        p.put("message",idMessage);
        httpPost(callback, "https://www.market.example/app/api-closemedia", p);
    }














    /**
     * Entry point of the ad save chain; it stores the ad and target status in the shared fields
     * before any request starts.
     */
    public static void saveAdOnServer(Handler callbackAd, Ad ad, int status) {
        Log.i(TAG, "[saveAdOnServer]  ad = " + ad);
        savingStatus = status;
        savingAd = ad;

        // A null callbackAd keeps the previous finish Handler; callbackAddAd relies on this when
        // it re-enters here with callbackCompleteUploadFinish itself.
        if(callbackAd != null){
            callbackCompleteUploadFinish = callbackAd;
        }
        // A local draft first needs a server id, so it goes to responseAddAd, and callbackAddAd
        // calls back here once the id is known, this time taking the edit branch.
        if(ad.isLocalDraft()){
            responseAddAd(callbackAddAd, ad);
        }else {
            // With no current user, or no matching Clubable row, nothing is sent and no outcome
            // message reaches the finish Handler.
            long userId = ManagerApplication.getInstance().getCurrentUserId();
            if(userId != 0) {
                Clubable user = Clubable.find(Clubable.class, userId);
                if (user != null) {
                    responseSaveAdOnServer(callbackSaveAdOnServer, ad, user.getIndivid(), status);
                }
            }
        }
    }



    /**
     * Handles the api-add reply: on status ok the ad leaves draft state, the shared tag keyed by
     * its old server id is renamed to the new id, the row is saved and saveAdOnServer runs again.
     * A non-ok status ends the chain with error 0; a null body or a parse exception ends it
     * without any message to the finish Handler.
     */
    public static  Handler callbackAddAd = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.i(TAG, "ServerId для объявления "+obj);
                    if(obj.getString("status").equals("ok")){
                        long id = Long.parseLong(obj.getString("id"));
                        // The rename reads the old server id before setServerId below replaces it;
                        // swapping these lines would rename the new id to itself.
                        ManagerApplication.getInstance().getSharedManager().replaceByTag(String.valueOf(savingAd.getServerId()),String.valueOf(id));
                        savingAd.setLocalDraft(false);
                        savingAd.setServerId(id);
                        savingAd.save();
                        ManagerNet.saveAdOnServer(callbackCompleteUploadFinish, savingAd, savingStatus);
                    }else {
                        finishSendAdToServerError(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handles the api-edit reply. On ok the ad's stored free attributes are deleted, the change
     * date is refreshed, adfreeatr is parsed back in when present, and media upload starts. On
     * error each entry of errors_list becomes a finish message: ad_dublicate gives
     * Ad.ERROR_DUPLICATE and anything else 0.
     */
    private static  Handler callbackSaveAdOnServer = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "[callbackSaveAdOnServer] Закончили отправку данных на сервер: msg.obj =  " + msg.obj);
            if (msg.obj != null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.i(TAG, "[callbackSaveAdOnServer] JSONObject obj = " + obj);
                    if (obj.getString("status").equals("ok")) {
                        List<FreeAtrValue> freeAtrValueList = FreeAtrValue.getByAd(savingAd);
                        if(freeAtrValueList != null && freeAtrValueList.size() >  0 ) {
                            // The iterator removes each entry from the list as its database row is
                            // deleted.
                            for(Iterator<FreeAtrValue> it = freeAtrValueList.iterator(); it.hasNext(); ) {
                                FreeAtrValue freeAtrValue = it.next();
                                it.remove();
                                freeAtrValue.delete();
                            }
                        }
                        if (!obj.isNull("ad")) {
                            JSONObject adObj = obj.getJSONObject("ad");
                            Log.i(TAG, "[callbackSaveAdOnServer] Start parse changeDate");
                            // changedate is stored because the next edit posts it back as the
                            // changedate field in responseSaveAdOnServer.
                            if (!adObj.isNull("changedate")) {
                                String dateChangeText = adObj.getString("changedate");
                                savingAd.setChangeDateText(dateChangeText);
                                savingAd.save();
                            }

                            if (!adObj.isNull("adfreeatr")) {
                                ManagerJSONParsing.parseAdAdfreeatr(adObj, savingAd);
                            }
                        }

                        Log.i(TAG, "[callbackSaveAdOnServer] Начало стеков запросов для отправки картинок  ad = " + savingAd);
                        // Media requests start only after the fields are accepted, since each
                        // upload names the ad by its server id.
                        responseSendMediaContent(callbackCompleteUploadImageManagerNet, savingAd); // call net

                    } else {
                        Log.i(TAG, "[callbackSaveAdOnServer] Статус запроса error");
                        if (!obj.isNull("ad")) {
                            JSONObject adObj = obj.getJSONObject("ad");
                            if (!adObj.isNull("errors_list")) {
                                JSONArray array = adObj.getJSONArray("errors_list");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject itemError = array.getJSONObject(i);
                                    String errCode = new String();
                                    String errField = new String();

                                    if (!itemError.isNull("err_code")) {
                                        errCode = itemError.getString("err_code");
                                    }
                                    if (!itemError.isNull("error_field")) {
                                        errField = itemError.getString("error_field");
                                    }

                                    switch (errCode) {
                                        case "ad_dublicate":
                                            finishSendAdToServerError(Ad.ERROR_DUPLICATE);
                                            break;

                                        default: {
                                            finishSendAdToServerError(0);
                                            break;
                                        }
                                    }

                                    Log.i(TAG, "Err code: " + errCode + "  errField: " + errField);
                                }
                            }
                        } else {
                            finishSendAdToServerError(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null body means the edit request failed, so the chain ends with error 0.
                finishSendAdToServerError(0);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives replies for image uploads and for every delete request. It reloads the in-flight
     * item by savingItemGalleryId; a deleted item is removed locally, an uploaded one takes the
     * server's id, URLs and position and returns to DEFAULT. Then responseSendMediaContent picks
     * the next pending item, one per reply, until none remain. JSON errors, a non-ok status or a
     * null body end the chain with error 0.
     */
    static  Handler callbackCompleteUploadImageManagerNet = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "[callbackCompleteUploadImageManagerNet][handleMessage] msg.obj = "+msg.obj);

            if(msg.obj!=null) {
                try {
                    ItemGalery itemGalery = ItemGalery.findById(ItemGalery.class, savingItemGalleryId);
                    Log.i(TAG, "[callbackCompleteUploadImageManagerNet] itemGalery = "+itemGalery+"  savingItemGalleryId = "+savingItemGalleryId);
                    // Status 1 marks a delete request. Once the server has deleted the image, the
                    // local row is removed and the chain moves on to the next media item.
                    if(itemGalery != null && itemGalery.getStatus() == ItemGalery.DELETE){
                        // удаление на сервере . картинка с сервера удалилась продолжаем дальше с нулевой картинки
                        itemGalery.delete();
                        responseSendMediaContent(callbackCompleteUploadImages, savingAd);
                    }else {
                        JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                        Log.wtf(TAG,"[callbackCompleteUploadImageManagerNet] Result response from server JSONObject obj = "+obj);

                        String status = obj.getString("status");
                        if(ManagerJSONParsing.checkStatus(status)){
                            long id = Long.parseLong(obj.getString("id"));
                            if (!obj.isNull("adgallery")) {
                                JSONObject adGalery = obj.getJSONObject("adgallery");
                                // Server paths are turned into full URLs by
                                // ParamsHttp.getUrlImageToPath before they are stored.
                                itemGalery.setUrlSmallPhoto(ParamsHttp.getUrlImageToPath(adGalery.getString("value")));
                                itemGalery.setUrlBigPhoto(ParamsHttp.getUrlImageToPath(adGalery.getString("big")));
                                itemGalery.setPosition(adGalery.getInt("position"));
                                itemGalery.setServerId(id);
                                itemGalery.setStatus(ItemGalery.DEFAULT);
                                itemGalery.setLocal(false);
                                Log.i(TAG, "[callbackCompleteUploadImageManagerNet] itemGalery = " + itemGalery);
                                itemGalery.save();
                            }

                            // The chain continues with the item's parent ad rather than savingAd,
                            // passing along the stored images Handler.
                            responseSendMediaContent(callbackCompleteUploadImages, itemGalery.getParent());
                        }else {
                            finishSendAdToServerError(0);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    finishSendAdToServerError(0);
                }catch (Exception e) {
                    e.printStackTrace();
                    finishSendAdToServerError(0);
                }
            }else{
                Log.i(TAG, "Не смогли отправить картинку на сервер");
                finishSendAdToServerError(0);
            }
        }
    };

    /**
     * Receives replies for video link uploads. A reply with an image object gives the item its
     * returned id, returns it to DEFAULT and moves on to the next pending item; a reply without
     * it, a JSON error or a null body ends the chain with error 0.
     */
    static  Handler callbackCompleteUploadVideo = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.obj!=null) {
                try {
                    JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                    Log.wtf(TAG, "Obj: " + obj);
                    Log.i(TAG,"Завершили вызов отправки видео");
                    ItemGalery itemGalery = ItemGalery.findById(ItemGalery.class, savingItemGalleryId);
                    if (itemGalery.getStatus() == ItemGalery.DELETE) {
                        itemGalery.delete();
                    }else {
                        if (obj.has("image")) {
                            long id = obj.getJSONObject("image").getLong("id");
                            itemGalery.setServerId(id);
                            itemGalery.setStatus(ItemGalery.DEFAULT);
                            itemGalery.setLocal(false);
                            itemGalery.save();

                            responseSendMediaContent(callbackCompleteUploadImages, itemGalery.getParent());
                        } else {
                            finishSendAdToServerError(0);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    finishSendAdToServerError(0);
                }
            }else{
                finishSendAdToServerError(0);
            }
        }
    };

    /**
     * Asks the server for a fresh ad id with a plain GET; the reply goes to the given Handler,
     * which for saves is callbackAddAd.
     */
    public static void responseAddAd(final Handler callback, Ad ad) {

        Log.i(TAG, "Получение serverId для объявления");
        savingAd = ad;
        String url = "https://www.market.example/app/api-add";
        httpGet(callback, url);
    }

    /**
     * Сохранение все данных (что есть в обьявлении)
     * @param individ физ лицо или юр лицо
     * @param status статус после сохранения
     */
    public static void responseSaveAdOnServer(Handler callback, Ad ad, int individ, int status) {

        // The counters are reset before the free attribute sync starts counting. The ad fields are
        // not built yet: callbackEdit assembles and posts them only when
        // responseAllFreeatrsToServer signals that the sync is done, so free_title_ and
        // free_value_ keys use server ids assigned during that sync.
        countFreeatrs = 0;
        countResponseFreeatr = 0;

        Handler callbackEdit = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "[responseSaveAdOnServer] Начинаем запрос на сохранение данных объявления на сервер: "+ad.toString());
                RequestParams params = new RequestParams();
                params.add("obj", ""+ad.getServerId());
                params.add("ver", "android-"+ Build.VERSION.RELEASE + "-" +ManagerApplication.getInstance().getVersionNameCode());
                params.add("status", ""+status);
                params.add("category", ""+ad.getCategory());
                params.add("title", ""+ad.getTitle());
                params.add("ownertype", ""+individ);
                params.add("changedate", ad.getChangeDateText());
                params.add("addr",ad.getAddress());
                params.add("wearout","2");

                // Price is sent only when positive, so 0 leaves the field out.
                if(ad.getPrice() > 0){
                    params.add("price", ""+ad.getPrice());
                }

                if(!TextUtils.isEmpty(ad.getLocations()) ) {
                    params.add("locations",""+ad.getLocations());
                }

                if(ad.getRegion() != null) {
                    params.add("region",""+ad.getRegion().getServerId());
                }

                if(ad.getDistrict() != null) {
                    params.add("district",""+ad.getDistrict().getServerId());
                }

                if(ad.getMetro() != null){
                    params.add("metro",""+ad.getMetro().getServerId());
                }

                // isSafeDeal true sends nosafe=on; with false the field is omitted.
                if(ad.isSafeDeal()){
                    params.add("nosafe", "on");
                }

                // Attributes are keyed as adatr_ plus the parent id when one is set, else the
                // attribute's own server id, e.g. parent 0 and server id 15 gives adatr_15; ids
                // 287 and 288 are skipped in both cases.
                ArrayList<AtrValue> atrValueArray = ManagerJSONParsing.parseAtrValue(ad.getAdatr());
                Log.i(TAG, "[responseSaveAdOnServer]  ArrayList<AtrValue> atrValueArray = " + atrValueArray);
                if(atrValueArray != null && atrValueArray.size() != 0 ) {
                    for (int i = 0; i < atrValueArray.size(); i++) {
                        AtrValue atrValue = atrValueArray.get(i);
                        if(atrValue != null) {
                            if (atrValue.getAdatr() != null) {
                                // возможно нужно проверить что бы небыло появления в атрибутах "название обьявления" и "цена"
                                if(atrValue.getAdatr().getParentId() != 0) {
                                    if (atrValue.getAdatr().getParentId() != 287 && atrValue.getAdatr().getParentId() != 288) {
                                        params.add("adatr_"+atrValue.getAdatr().getParentId(), atrValue.getValue());
                                    }
                                }else{
                                    if (atrValue.getAdatr().getServerId() != 287 && atrValue.getAdatr().getServerId() != 288) {
                                        params.add("adatr_"+atrValue.getAdatr().getServerId(), atrValue.getValue());
                                    }
                                }

                            }else{
                                Log.i(TAG, "Not adatr");
                            }
                        } else {
                            Log.i(TAG, "Not attr value");
                        }
                    }
                }
                List<FreeAtrValue> freeAtrs = FreeAtrValue.getByAd(ad);
                // Each free attribute contributes a title and value pair keyed by its server id.
                for(FreeAtrValue freeAtrValue : freeAtrs) {
                    params.add("free_title_"+freeAtrValue.getServerId(), freeAtrValue.getTitle());
                    params.add("free_value_"+freeAtrValue.getServerId(), freeAtrValue.getValue());
                }

                params.add("body", ""+ad.getBody());

                Log.i(TAG, "[responseSaveAdOnServer] params = "+params);
                // Posts to api-edit; the reply goes to the Handler the caller passed, which is
                // callbackSaveAdOnServer in the save chain.
                httpPost(callback, "https://www.market.example/app/api-edit", params);
            }
        };
        responseAllFreeatrsToServer(callbackEdit, ad);
    }


    /**
     * Отсылаем инклюзивные данные ( отсылаем только те данные которые не были отправлены на сервер и имеющие данные об название и значении)
     */

    private static int countFreeatrs = 0;
    /**
     * countFreeatrs holds how many free attributes the current sync handles and
     * countResponseFreeatr how many are done; responseSaveAdOnServer resets both, and the loop
     * below and the reply Handlers advance the second.
     */
    private static int  countResponseFreeatr = 0;
    /**
     * Brings the ad's free attributes in line with the server before the edit is posted. Empty
     * local ones are deleted locally, empty synced ones are deleted on the server, filled local
     * ones get a server id, and filled synced ones need nothing. Work done without a request
     * counts at once; each reply counts later and reports the new total as what.
     */
    private static void responseAllFreeatrsToServer(Handler callback, Ad ad) {

        final Handler callbackComplete = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "[responseAllFreeatrsToServer] Запрос на сервер завершился: "+countFreeatrs+"  "+countResponseFreeatr+"  "+msg.what);
                // Example: with three attributes, one empty local and one already synced count 2
                // in the loop; the single reply raises the count to 3, arrives as what 3, matches
                // countFreeatrs and releases the edit post. Replies with a null body are not
                // counted.
                if( countFreeatrs == msg.what) {
                    callback.sendEmptyMessage(0);
                }
            }
        };

        List<FreeAtrValue> freeAtrs = FreeAtrValue.getByAd(ad);
        if(freeAtrs.size() > 0 ) {
            countFreeatrs = freeAtrs.size();
            for(FreeAtrValue freeAtrValue : freeAtrs) {

                if(TextUtils.isEmpty(freeAtrValue.getTitle()) || TextUtils.isEmpty(freeAtrValue.getValue())) {
                    if (freeAtrValue.isLocal()) {
                        countResponseFreeatr++;
                        freeAtrValue.delete();
                    }else {
                        deleteFreeAtrId(callbackComplete, freeAtrValue.getServerId());
                    }
                }else if (freeAtrValue.isLocal()) { // проверка на повторное добавление данных
                    getFreeAtrId(callbackComplete, ad, freeAtrValue.getServerId());
                } else if(!freeAtrValue.isLocal()) {
                    Log.i(TAG, "[responseAllFreeatrsToServer] Атрибут создан ничего не делаем");
									countResponseFreeatr++;
								}
            }
            // everything was handled without a server request, so nothing else will continue the save
            if(countResponseFreeatr == countFreeatrs ) {
                Log.i(TAG, "[responseAllFreeatrsToServer] Количество атрибутов синхронизированых с сервером равно количеству всех атрибутов");
                callback.sendEmptyMessage(0);
            }
        }else{
            Log.i(TAG, "[responseAllFreeatrsToServer] Нет атрибутов объявления (class freeAtrValue) для отправки на сервер");
            // No free attributes, so the edit post proceeds immediately.
            callback.sendEmptyMessage(0);
        }
    }


    /**
     * Requests a new attribute id for the ad, stores the returned attrid as the row's server id,
     * marks the row synced and reports the running count to callbackComplete. Only a reply with a
     * body is counted.
     */
    private static void getFreeAtrId(final Handler callbackComplete, Ad ad, final long freeatrServerId ) {
        Handler callback = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if(msg.obj!=null) {
                        JSONObject obj = new JSONObject(new String((byte[]) msg.obj));
                        long id = obj.getLong("attrid");
                        // The row is looked up by the id passed in, which the loop took from
                        // getServerId of a still-local attribute.
                        FreeAtrValue atr = FreeAtrValue.find(FreeAtrValue.class, freeatrServerId);
                        if(atr != null) {
                            atr.setServerId(id);
                            atr.setLocal(false);
                            atr.save();
                        }
                        Log.i(TAG, "Отправили свободный атрибут: "+obj+"  "+atr);
                        countResponseFreeatr++;
                        callbackComplete.sendEmptyMessage(countResponseFreeatr);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        httpGet(callback, "https://www.market.example/app/api-newattr?obj="+ad.getServerId() );
    }

    /**
     * Deletes the attribute on the server by its server id; any reply with a body removes the
     * local row and counts the attribute as done, without inspecting the reply content.
     */
    private static void deleteFreeAtrId(final Handler callbackComplete, final long freeatrServerId ) {
        Handler callback = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if(msg.obj!=null) {
                        FreeAtrValue atr = FreeAtrValue.find(FreeAtrValue.class, freeatrServerId);
                        if(atr != null) {
                            atr.delete();
                        }
                        countResponseFreeatr++;
                        callbackComplete.sendEmptyMessage(countResponseFreeatr);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        httpGet(callback, "https://www.market.example/app/api-delattr?obj="+freeatrServerId );
    }



    /**
     * Sends the first pending media item and returns; the upload Handlers call back here after
     * each reply, so items go one at a time until the list is empty, which triggers
     * finishSendAdToServerComplete. callbackPhoto only updates callbackCompleteUploadImages; the
     * requests always answer to callbackCompleteUploadImageManagerNet or
     * callbackCompleteUploadVideo.
     */
    private static void responseSendMediaContent(Handler callbackPhoto, final Ad ad) {
        Log.i(TAG, "[responseSendMediaContent] ad = "+ad);

        final List<ItemGalery> listToSend = getItemGalleryToSend(ad);
        ItemGalery itemToSend;
        if (listToSend.size() > 0) {
            if (callbackPhoto != null) {
                callbackCompleteUploadImages = callbackPhoto;
            }

            itemToSend = listToSend.get(0);
            // The item's local id is kept so the reply Handler can reload the same row.
            savingItemGalleryId = listToSend.get(0).getId();
            Log.i(TAG, "[responseSendMediaContent] itemToSend = "+itemToSend);

            // Photos: UPDATE of a local item or UPLOADNEW adds a new image, UPDATE of a synced
            // item replaces its server image, and any other status deletes it. Videos: UPDATE and
            // UPLOADNEW both post the link, and other statuses delete through the image delete
            // endpoint.
            if(itemToSend.getTypeItem() != ItemGalery.TYPE_VIDEO) {
                if (itemToSend.getStatus() == ItemGalery.UPDATE) {
                    if (itemToSend.isLocal()) {
                        responseAddImage(callbackCompleteUploadImageManagerNet, itemToSend, ad.getServerId(), 0);
                    } else {
                        responseAddImage(callbackCompleteUploadImageManagerNet, itemToSend, ad.getServerId(), itemToSend.getServerId());
                    }

                } else if (itemToSend.getStatus() == ItemGalery.UPLOADNEW) {
                    responseAddImage(callbackCompleteUploadImageManagerNet, itemToSend, ad.getServerId(), 0);
                }else{
                    responseDelImage(callbackCompleteUploadImageManagerNet, itemToSend.getServerId());
                }
            }else {
                if(itemToSend.getStatus() == ItemGalery.UPDATE ) {
                    responseAddVideo(callbackCompleteUploadVideo, itemToSend, ad.getServerId());
                }else if(itemToSend.getStatus() == ItemGalery.UPLOADNEW) {
                    responseAddVideo(callbackCompleteUploadVideo, itemToSend, ad.getServerId());
                }else{
                    responseDelImage(callbackCompleteUploadImageManagerNet, itemToSend.getServerId());
                }
            }
        }else {
            Log.i(TAG, "[responseSendMediaContent] Медиа контента нет - вызываем завершение отправки");
            finishSendAdToServerComplete();
        }
    }

    /**
     * Returns a new list, empty when ad is null, holding the items getItemsByParentNotDefault
     * reports; callers take its first element as the next item to send.
     */
    public static List<ItemGalery> getItemGalleryToSend(Ad ad) {
        List<ItemGalery> listToServer = new ArrayList<>();

        if(ad != null) {
            List<ItemGalery> listAll = ItemGalery.getItemsByParentNotDefault(ad);
            if (listAll.size() > 0) {
                listToServer.addAll(listAll);
            }
        }
        Log.i(TAG, "[getItemGalleryToSend] Получаем список медиа для отправки на сервер: "+listToServer.size());
        return listToServer;
    }


    /**
     * The message is built and sent before clearVariablesResponseAd resets savingStatus, so
     * msg.obj carries the real status, and what 200 marks success. The finish Handler is not
     * cleared and stays registered for later saves.
     */
    private static void finishSendAdToServerComplete() {
        Log.i(TAG, "[finishSendAdToServerComplete]");
        savingAd.setStatusSynchronize(Ad.SYNCHRONIZE);
        savingAd.setStatus(savingStatus);
        savingAd.save();
        Message msg = callbackCompleteUploadFinish.obtainMessage(200);
        msg.obj = new Integer(savingStatus);
        callbackCompleteUploadFinish.sendMessage(msg);
        clearVariablesResponseAd();

    }

    /**
     * Shared fields are cleared first, then the finish Handler gets statusCodeError as what (0 or
     * Ad.ERROR_DUPLICATE here) with no obj, which sets it apart from the what 200 success.
     */
    private static void finishSendAdToServerError(int statusCodeError) {
        Log.i(TAG, "[finishSendAdToServerComplete]");
        clearVariablesResponseAd();
        callbackCompleteUploadFinish.sendEmptyMessage(statusCodeError);
    }

    /**
     * Resets the per-save state; callbackCompleteUploadFinish and the free attribute counters are
     * left as they are.
     */
    private static void clearVariablesResponseAd() {
        savingStatus = 0;
        savingItemGalleryId = 0;
        callbackCompleteUploadImages = null;
        savingAd = null;
    }

    /**
     * Handler last given to responseSendMediaContent; passed back on each round and nulled when
     * the chain ends.
     */
    private static Handler callbackCompleteUploadImages =  null;
    /**
     * Receives the final outcome of saveAdOnServer: what 200 with the status Integer on success,
     * an error code with no obj otherwise.
     */
    public static Handler callbackCompleteUploadFinish = null;

    public static void responseCreateMessage(Handler callback, String message, long adId, long type, long chatId, long typeChat) {

        // Chat requests go through HttpManager with maps built by ProtocolDataConvert; like the
        // other HttpManager paths they create the shared cookie store themselves and skip the
        // connectivity check.
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        Map<String, Object> map = ProtocolDataConvert.paramsCreateMessage(message, adId, type, chatId, typeChat);
        HttpManager manager = new HttpManager(map, callback, myCookieStore);
        manager.execute();
    }

    public static void responseChatGetChats(Handler callback, int typeChats) {
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        // typeChats is passed straight into the map, and the reply goes to callback as HttpManager
        // delivers it.
        Map<String, Object> map = ProtocolDataConvert.paramsGetChats(typeChats);
        HttpManager manager = new HttpManager(map, callback, myCookieStore);
        manager.execute();
    }

    public static void responseChatGetMessages(Handler callback, long productId, long typeChat, long chatId, long timeUpdate, long cubableId) {
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        // The time stamp and ids are handed unchanged to ProtocolDataConvert, which builds the
        // request map.
        Map<String, Object> map = ProtocolDataConvert.paramsGetMessage(productId, typeChat, chatId, timeUpdate, cubableId);
        HttpManager manager = new HttpManager(map, callback, myCookieStore);
        manager.execute();
    }


    public static void responseChatGetNumMessage(Handler callback, long clientId, long chatId, long adid){
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        Map<String, Object> map = ProtocolDataConvert.paramsGetNumMessage(clientId, chatId, adid);
        HttpManager manager = new HttpManager(map, callback, myCookieStore);
        manager.execute();
    }

    public static void responseChatDelete(Handler callback, HashMap<Long, Integer> list){
        if(myCookieStore == null){
            myCookieStore = new PersistentCookieStore( ManagerApplication.getInstance().getApplicationContext());
        }

        // The map of chat ids to values is converted by ProtocolDataConvert into the delete
        // request.
        Map<String, Object> map = ProtocolDataConvert.paramsDeleteChats(list);
        HttpManager manager = new HttpManager(map, callback, myCookieStore);
        manager.execute();
    }



    public static void responseSellersAds(final Handler callback, Long sellerId){
        // Seller listings: the first page comes from api-author, later pages from
        // responseSellersAdsMore with pg.
        String url = "https://www.market.example/app/api-author?obj="+Long.toString(sellerId);
        httpGet(callback, url);
    }

    public static void responseSellersAdsMore(final Handler callback, Long sellerId, int page){
        httpGet(callback, "https://www.market.example/app/api-authormore?obj="+Long.toString(sellerId)+"&pg="+Long.toString(page));
    }
    public static void responseBlockPersona(final Handler callback, Long clientId){
        httpGet(callback, "https://www.market.example/app/api-blockpersona?client="+Long.toString(clientId));
    }
    public static void responseAdToBookmarks(final Handler callback, long adId) {
        // Posts the ad id as obj to api-favour; responseAdToSaveAds does the same against
        // api-subscribe.
        RequestParams params = new RequestParams();
        params.add("obj", ""+adId);
        String url = "https://www.market.example/app/api-favour";
        httpPost(callback, url, params);
    }
    public static void responseAdToSaveAds(final Handler callback, long adId){
        RequestParams params = new RequestParams();
        params.add("obj", ""+adId);
        String url = "https://www.market.example/app/api-subscribe";
        httpPost(callback, url, params);
    }
    public static void responseBookmarks(final Handler callback) {
        httpGet(callback, "https://www.market.example/app/api-flist");
    }
    public static void responseSaveads(final Handler callback, int page, int pageSize) {
        // Page and page size go into the query string here rather than as form fields.
        httpGet(callback, "https://www.market.example/app/api-slist?page="+page+"&pageSize="+pageSize);
    }
    public static void responseClearBookmarks(final Handler callback) {
        // Clearing is a plain GET to the delete endpoint, with no parameters.
        httpGet(callback, "https://www.market.example/app/api-delfavour");
    }
    public static void responseClearSaveAds(final Handler callback){
        httpGet(callback, "https://www.market.example/app/api-delallsubscribe");
    }
    // Orders

    public static void responseGetOrderPage(final Handler callback, int page, int pageSize, int typeOrder){
        // Integer.MIN_VALUE means no user type: the userType field is left out, yet the same value
        // is still echoed as what, so an unfiltered page arrives as what Integer.MIN_VALUE.
        RequestParams params = new RequestParams();
        params.put("page",page);
        params.put("pageSize",pageSize);

        if(typeOrder != Integer.MIN_VALUE){
            params.put("userType",typeOrder);
        }
        httpPostReturnWhat(callback, "https://www.market.example/app/api-orders", params, typeOrder);
    }

    public static void responseGetOrder(final Handler callback, long orderId){
        RequestParams params = new RequestParams();
        // The order id is posted as obj, the same field name the other order calls use.
        params.put("obj",orderId);
        httpPost(callback,"https://www.market.example/app/api-order", params);
    }

    public static void responseActivateCode(final Handler callback, int orderId, String code){
        RequestParams params = new RequestParams();
        // Both the order id and the code travel as form fields.
        params.put("obj",orderId);
        params.put("code",code);
        httpPost(callback,"https://www.market.example/app/api-conf",params);
    }

    public static void responseCancelOrder(final Handler callback, int orderId){
        RequestParams params = new RequestParams();
        params.put("obj",orderId);
        httpPost(callback,"https://www.market.example/app/api-cancel",params);
    }

    public static void responseFastActivate(final Handler callback, String code){
        RequestParams params = new RequestParams();
        // The code alone is posted under q, without an order id.
        params.put("q",code);
        httpPost(callback, "https://www.market.example/app/api-fastconf",params);
    }

    public static void responseCard(final Handler callback){
        httpGet(callback,"https://www.market.example/app/api-card");
    }

    public static void responseAttach(final Handler callback){
        httpGet(callback,"https://www.market.example/app/api-attach");
    }

    public static void responseConfirmPayment(final Handler callback, long adId, double summa, String provider, int modeType){
        // The amount is sent in its String.valueOf form, e.g. 150.0 for 150, and cardname is
        // always an empty string.
        RequestParams params = new RequestParams();
        params.put("obj",adId);
        params.put("summa",String.valueOf(summa));
        params.put("provider",provider);
        params.put("cardname","");

        httpPost(callback,"https://www.market.example/app/api-dopayment",params);
    }
    // End Orders

    public static void responseGetContur(final Handler callback, String searchString, ActivityLocationSuggestion.MODE_GEOPOINT mode ){
        // LOCATION_AD asks for the full contour with full=1 and LOCATION_MY for the plain one; any
        // other mode, or null, sends nothing and the Handler never hears back.
        RequestParams params = new RequestParams();
        params.put("search", searchString);
        if(mode == ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_AD) {
            httpPost(callback, "https://www.market.example/app/api-getcontour?full=1", params);
        }else if(mode == ActivityLocationSuggestion.MODE_GEOPOINT.LOCATION_MY){
            httpPost(callback, "https://www.market.example/app/api-getcontour", params);
        }
    }

    public static void responseDefLocation(final Handler callback){
        // Posts with null params, so the request carries no form fields.
        httpPost(callback, "https://www.market.example/app/api-deflocation", null);
    }

    public static void responseGetMyLocation(final Handler callback){
        httpGet(callback, "https://www.market.example/app/api-mylocation");
    }

    public static void responseGetContur(final Handler callback, Double lat, Double lon){
        RequestParams params = new RequestParams();
        // Coordinates are sent through String.valueOf, so a null Double becomes the text null
        // instead of throwing.
        params.put("lat",String.valueOf(lat));
        params.put("lon",String.valueOf(lon));

        httpPost(callback, "https://www.market.example/app/api-geotrace", params);
    }

    public static void responseConturById(final Handler callback, String ids){
        RequestParams params = new RequestParams();
        // ids is posted as one string field, in whatever form the caller builds it.
        params.put("ids", ids);
        httpPost(callback,"https://www.market.example/app/api-getlocation", params);
    }

    public static void responseDistrictMetro(Handler callback ) {
        httpGet(callback, "https://www.market.example/app/api-filterlocation");
    }

}
