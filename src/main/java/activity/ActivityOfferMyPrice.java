/*
 * Lets the user propose their own price for an ad, loaded from local storage by the "ad_server_id"
 * extra. The screen shows the ad's summary, sends the typed price through ManagerNet, and on
 * success finishes with result code 999.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mifors.akano.R;
import com.squareup.picasso.Picasso;

import interfaces.InterfaceMyActivity;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import model.Ad;

import utils.Constants;

public class ActivityOfferMyPrice extends Activity implements InterfaceMyActivity {
    private Ad currentAd;
    private int widthImageBannerAd = 0;
    /**
     * Created with the activity on the main thread, so messages sent to it are handled there.
     * ManagerJSONParsing.checkStatus decides between closing with success and showing an error
     * toast.
     */
    Handler callback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ManagerJSONParsing.checkStatus(msg)) {
                closeActivityResultOk();
            } else {
                ManagerApplication.getInstance().showToast(R.string.message_error_send_offer_my_price);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_my_price);
        if (getIntent().getExtras() != null) {
            long currentIdAd = getIntent().getExtras().getLong(Constants.EXTRA_KEY_AD_SERVER_ID);
            currentAd = (Ad) Ad.find(Ad.class, currentIdAd);
        }
        // currentAd is null when there are no extras or no stored ad matches the id; then only a
        // toast appears and the layout is left unfilled.
        if (currentAd == null) {
            ManagerApplication.getInstance().showToast(R.string.message_error_found_ad);
        } else {
            View view = findViewById(R.id.container_description);
            // measure(0,0) measures with unspecified size limits, giving the description block's
            // natural height before layout has happened.
            view.measure(0,0);
            widthImageBannerAd = view.getMeasuredHeight();
            initInterface();
        }
    }

    private void initInterface() {
        ImageView img = findViewById(R.id.img_ad);
        if (currentAd != null) {
            Picasso.with(this).load(currentAd.getPictureUrlSmall()).placeholder(R.drawable.placeholder_ad).into(img);
            ((TextView) findViewById(R.id.title_price)).setText("" + currentAd.getPrice());
            ((TextView) findViewById(R.id.title_ad)).setText(currentAd.getTitle());
            ((TextView) findViewById(R.id.title_date_created_ad)).setText(currentAd.getPubDate());
            findViewById(R.id.arrow_right).setVisibility(View.GONE);
        }
        // The same measured value is used for width and height, so the image is square.
        img.setLayoutParams(new RelativeLayout.LayoutParams(widthImageBannerAd, widthImageBannerAd));
    }

    @Override
    public void onClickBack(View view) {
        onBackPressed();
    }

    public void onClickOfferMyPrice(View view) {
        String price = ((TextView) findViewById(R.id.edit_price)).getText().toString();
        // An empty price is rejected locally, and so is an offer for an ad that was not found.
        // Otherwise the text is sent as typed, and only when ManagerApplication reports a
        // connection.
        if (TextUtils.isEmpty(price)) {
            ManagerApplication.getInstance().showToast(R.string.message_error_empty_price);
        } else if (currentAd == null) {
            ManagerApplication.getInstance().showToast(R.string.message_error_found_ad);
        } else {
            if (ManagerApplication.getInstance().isConnectToInternet(true)) {
                ManagerNet.responseAdOfferMyPrice(callback, currentAd.getServerId(), price);
            }
        }
    }

    private void closeActivityResultOk() {
        // The caller sees result code 999 when the offer was accepted by the server check.
        setResult(ActivityDescriptionAd.RESULT_CODE_OFFER_MY_PRICE_COMPLETE);
        finish();
    }
}
