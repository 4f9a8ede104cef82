/*
 * Takes the user through paying for one ad. The screen shows the ad's price and title, and the
 * confirm button posts a payment request for that price. A successful reply supplies a service URL
 * and an order id. The URL opens in an embedded WebView that receives the cookies held by the HTTP
 * client's persistent store. Each page start is checked for result markers in its URL, and the
 * resulting dialog ends the activity with RESULT_UPDATE, with RESULT_ORDER plus the order id, or
 * with no result set. The order id survives recreation through saved instance state.
 */
package activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.PersistentCookieStore;
import com.mifors.akano.R;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.List;

import managers.ManagerAlertDialog;
import managers.ManagerApplication;
import managers.ManagerNet;
import managers.ManagerProgressDialog;

import model.Ad;

import org.json.JSONObject;

public class ActivityConfirmPayment extends AppCompatActivity implements View.OnClickListener {

    public static final String KEY_AD_ID = "KEY_AD_ID";
    public static final String KEY_ORDER_ID = "KEY_ORDER_ID";

    /**
     * Request code for starting this activity for a result. RESULT_UPDATE and RESULT_ORDER are the
     * custom result codes it can return.
     */
    public static final int REQUEST_CODE_CONFIRM = 600;

    public static final int RESULT_UPDATE = 601;
    public static final int RESULT_ORDER = 602;

    private Ad currentAd;
    private long adId;
    /**
     * Order id from the server's payment reply. It stays 0 until a reply with status ok arrives or
     * a saved value is restored.
     */
    private long orderId;
    /**
     * Payment page address taken from the "serviceURL" field of an ok reply.
     */
    private String serviceUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_payment);

        findViewById(R.id.toolbar_img).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        if (savedInstanceState != null) {
            orderId = savedInstanceState.getLong("orderId");
        }

        adId = getIntent().getLongExtra(KEY_AD_ID, 0L);
        currentAd = Ad.find(Ad.class, adId);

        // If adId is 0 or Ad.find returns null, a toast is shown and the screen closes at once.
        if(adId!=0 && currentAd!=null) {
            ((TextView)findViewById(R.id.payment_summa)).setText(currentAd.getPriceText());
            ((TextView)findViewById(R.id.text_item_title)).setText(currentAd.getTitle());
            changeState("main");
        } else {
            ManagerApplication.getInstance().showToast("Не передан id объявления");
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_img:
                onBackPressed();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_confirm:
                // The progress dialog stays until callbackConfirmPayment dismisses it. The request
                // carries the ad id, the ad's current price, a fixed payment method string and 0.
                ManagerProgressDialog.showProgressBar(this, R.string.confirm_payment_toolbar_title, true);
                ManagerNet.responseConfirmPayment(callbackConfirmPayment, adId, currentAd.getPrice(), "yandex", 0);
                break;
        }
    }

    private void changeState(String state){
        // Both panels are hidden first so only the requested one is visible. A state other than
        // "main" or "web" leaves both hidden.
        findViewById(R.id.confirm_payment_main).setVisibility(View.GONE);
        findViewById(R.id.confirm_payment_web).setVisibility(View.GONE);
        if(state.equals("main")){
            findViewById(R.id.confirm_payment_main).setVisibility(View.VISIBLE);
        } else
        if(state.equals("web")){
            findViewById(R.id.confirm_payment_web).setVisibility(View.VISIBLE);
        }
    }

    private void openWebView(String url){
        changeState("web");
        WebView webView = (WebView)findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.web_progress);

        // копируем куки в webView
        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(ManagerApplication.getInstance().getApplicationContext());
        CookieManager webViewCookieManager = CookieManager.getInstance();
        List<Cookie> httpCookieList = persistentCookieStore.getCookies();
        // Each cookie is passed as a bare name=value pair under its domain, so attributes such as
        // path and expiry are not carried over to the WebView.
        for (Cookie cookie: httpCookieList) {
            webViewCookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }

        webView.loadUrl(url);
        // The URL of every page start is checked, so a navigation to a result URL is acted on
        // before that page finishes loading.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onResultUrl(view, url);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.INVISIBLE);
            }

            private void onResultUrl(WebView webView, String url){
                // Success markers are "payok" and "paysafeok" on any URL, or "paysuccess" on a URL
                // without the excluded domain string. For example, a URL ending in /payok logs a
                // purchase event and opens the success dialog.
                if( url.contains("payok") || url.contains("paysafeok") || (url.contains("paysuccess") && !url.contains("yandex.ru"))){
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.VALUE, "Paid ad");
                    FirebaseAnalytics.getInstance(webView.getContext()).logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
                    // Replacing the page with about:blank hides the result page. That load starts
                    // another page, but "about:blank" matches no marker, so no second dialog
                    // appears.
                    webView.loadUrl("about:blank");
                    ManagerAlertDialog.showDialog(webView.getContext(),
                            getString(R.string.confirm_payok),
                            R.string.confirm_payment_ok,
                            R.string.confirm_payment_more,
                            onOkClickListener,
                            onMoreClickListener);
                } else if ((url.contains("payfail") || url.contains("paysafefail")) && !url.contains("yandex.ru")){
                    webView.loadUrl("about:blank");
                    ManagerAlertDialog.showDialog(webView.getContext(), R.string.confirm_payfail, onErrorClickListener);
                } else if(url.contains("paywait") || url.contains("paysafewait")){
                    webView.loadUrl("about:blank");
                    ManagerAlertDialog.showDialog(webView.getContext(),
                            getString(R.string.confirm_paywait),
                            R.string.confirm_payment_ok,
                            R.string.confirm_payment_more,
                            onOkClickListener,
                            onMoreClickListener);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }
        });
    }

    private DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // RESULT_UPDATE carries no data.
            setResult(RESULT_UPDATE);
            finish();
        }
    };

    private DialogInterface.OnClickListener onMoreClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            closeActivityWithOrder();
        }
    };

    private DialogInterface.OnClickListener onErrorClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            finish();
        }
    };

    /**
     * Returns RESULT_ORDER with the order id under KEY_ORDER_ID. The id comes from the last ok
     * reply or from saved state.
     */
    private void closeActivityWithOrder(){
        Intent intent = new Intent();
        intent.putExtra(KEY_ORDER_ID, orderId);
        setResult(RESULT_ORDER, intent);
        finish();
    }

    private Handler callbackConfirmPayment = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Log.i("TAG", "Complete ConfirmPayment Post");
            // error starts true, so a missing body, unparsable JSON or any status other than ok
            // ends in a toast instead of the WebView.
            boolean error = true;
            String comment = "";
            // The dialog opened by the confirm button is dismissed before the reply is examined,
            // whatever the outcome.
            ManagerProgressDialog.dismiss();
            if(msg.obj != null){
                try {
                    JSONObject obj = new JSONObject(new String((byte[])msg.obj));
                    // The status is compared after lower-casing and trimming, so " OK " also
                    // counts as success.
                    if(obj.getString("status").toLowerCase().trim().equals("ok")){
                        error = false;
                        serviceUrl = obj.getString("serviceURL");
                        orderId = obj.getLong("order");
                    } else
                    if(obj.getString("status").toLowerCase().trim().equals("error")){
                        comment = obj.getString("comment");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(!error){
                openWebView(serviceUrl);
            } else {
                if(comment.equals(""))
                    ManagerApplication.getInstance().showToast(getString(R.string.confirm_payment_error));
                else
                    ManagerApplication.getInstance().showToast(comment);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving orderId lets the "more" dialog button return the right order after the activity
        // is recreated.
        outState.putLong("orderId", orderId);
        super.onSaveInstanceState(outState);
    }
}
