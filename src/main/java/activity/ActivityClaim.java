/*
 * Collects a free-text complaint about one ad and sends it to the server. The ad id arrives in the
 * KEY_AD_ID extra. The send handler checks the text and connectivity and starts the request.
 * callbackComplete then receives the response bytes and shows the outcome.
 */
package activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mifors.akano.R;

import managers.ManagerApplication;
import managers.ManagerJSONParsing;
import managers.ManagerNet;

import utils.Constants;

public class ActivityClaim extends AppCompatActivity {

    public static final String KEY_AD_ID = "ad_id";

    /**
     * Stays 0 when the intent has no extras.
     */
    private long adId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_claim);

        if(getIntent().getExtras()!=null){
            adId = getIntent().getExtras().getLong(KEY_AD_ID);
        }
    }

    public void onClickBack(View view){
        onBackPressed();
    }

    public void onClickSend(View view){
        String text = ((TextView)findViewById(R.id.edit_message)).getText().toString();
        // An empty message is rejected with a toast and nothing is sent.
        if(TextUtils.isEmpty(text)){
            ManagerApplication.getInstance().showToast(R.string.message_empty_message);
        } else {
            if(ManagerApplication.getInstance().isConnectToInternet(true)) {
                // The complaint is tagged with the CLAIM_TYPE_AD_ANOTHER claim type.
                ManagerNet.responseClaimAd(callbackComplete, adId, Constants.CLAIM_TYPE_AD_ANOTHER, text);
            }
        }
    }

    Handler callbackComplete = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Success needs a response body that checkStatus accepts. Only then does the screen
            // close. Otherwise the error toast shows and the typed text stays for another attempt.
            if(msg.obj != null && ManagerJSONParsing.checkStatus((byte[])msg.obj)) {
                ManagerApplication.getInstance().showToast(R.string.message_send_claim_complete);
                finish();
            } else {
                ManagerApplication.getInstance().showToast(R.string.message_send_claim_error);
            }
        }
    };
}
