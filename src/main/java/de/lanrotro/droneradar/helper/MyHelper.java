/*
 * Answers whether the device has a connected network, by asking the activity's connectivity
 * service for its active network.
 */
package de.lanrotro.droneradar.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyHelper {

    private Activity activity;

    public MyHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Whether a network is connected now.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that case returns false
        // instead of throwing.
        return networkInfo != null && networkInfo.isConnected();
    }
}
