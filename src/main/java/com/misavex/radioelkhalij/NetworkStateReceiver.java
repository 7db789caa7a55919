package com.misavex.radioelkhalij;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells RadioFragment of each change in connectivity: sends "network" with n_status "Connected",
 * "Connecting" or "Disconnected", read from the active network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        String status = "Disconnected";
        // isConnected is checked first because a connected network also counts as
        // connected-or-connecting. A null info means no active network and is reported as
        // Disconnected.
        if (info != null && info.isConnected()) {
            status = "Connected";
        } else if (info != null && info.isConnectedOrConnecting()) {
            status = "Connecting";
        }
        context.sendBroadcast(new Intent("network").putExtra("n_status", status));
    }
}
