/*
 * Handles the calling broadcast. It reads a command string from the extras and either opens
 * ActivityCalling as an outgoing offer or asks the open ActivityCalling to close through its
 * static callbackClose.
 */
package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import apprtc.ActivityCalling;

import static utils.Constants.ACTION_ACTIVE_CALLING;
import static utils.Constants.ACTION_CALLING_CLOSE;
import static utils.Constants.ACTION_CALLING_OPEN;
import static utils.Constants.EXTRA_KEY_CHAT_IS_OFFER_ANSWER;
import static utils.Constants.TYPE_CHAT_OFFER;

public class ReciverVideoCalling extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a null String throws NullPointerException, so the extra must be present;
        // any value other than the two commands falls through to default and is ignored.
        String action = intent.getExtras().getString(ACTION_ACTIVE_CALLING);

        switch (action) {
            case ACTION_CALLING_OPEN:
                Intent callIntent = new Intent(context, ActivityCalling.class);
                // A receiver's context is not an activity, so Android requires
                // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra(EXTRA_KEY_CHAT_IS_OFFER_ANSWER, TYPE_CHAT_OFFER);
                context.startActivity(callIntent);

                break;
            case ACTION_CALLING_CLOSE:
                Log.e("TAG", "Вызываем закрытие окна");
                // This reaches the activity through a static field, so it only works while
                // callbackClose has been assigned.
                ActivityCalling.callbackClose.sendEmptyMessage(0);
                break;
            default:
                break;
        }
    }
}
