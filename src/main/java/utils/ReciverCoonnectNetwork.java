package utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;

/**
 * Receives connectivity changes and passes the online state to the observers of
 * NetworkObservable as a Boolean.
 */
public class ReciverCoonnectNetwork extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isOnline = false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo info = conMgr.getActiveNetworkInfo();
            isOnline = info != null && info.isConnected();
        }
        Log.i("TAG", "Изменение подключения к сети: " + isOnline);
        NetworkObservable.getInstance().notifyNetworkState(isOnline);
    }

    /**
     * Process-wide observable; observers receive the online flag as a Boolean.
     */
    public static class NetworkObservable extends Observable {

        private static NetworkObservable instance;

        public static NetworkObservable getInstance() {
            if (instance == null) {
                instance = new NetworkObservable();
            }
            return instance;
        }

        private void notifyNetworkState(boolean isOnline) {
            // setChanged() is required, otherwise notifyObservers does nothing.
            setChanged();
            notifyObservers(isOnline);
        }
    }
}
