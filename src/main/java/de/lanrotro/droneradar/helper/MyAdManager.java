// Stand-in for the ad network, which is not rebuilt: it shows no ad and only logs what it is asked.
package de.lanrotro.droneradar.helper;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class MyAdManager {

    private static final String APP_TAG = "de.lanrotro.droneradar";

    /** Which ad types (0 to 2) the activity uses. */
    public boolean[] initAdTypes = new boolean[3];

    // Built in a field initialiser, before the activity has a context: only the reference is kept.
    private Activity activity;

    public MyAdManager(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        Log.i(APP_TAG, "MyAdManager onCreate " + activity.getClass().getSimpleName());
    }

    public void loadAd(int type) {
        loadAd(type, 0);
    }

    public void loadAd(int type, int delay) {
        loadAd(type, delay, 0);
    }

    public void loadAd(int type, int delay, int option) {
        Log.i(APP_TAG, "MyAdManager loadAd type " + type + (initAdTypes[type] ? "" : " (not initialised)")
                + ", delay " + delay + ", option " + option + ": no ad shown");
    }

    public void onResume() {
        Log.i(APP_TAG, "MyAdManager onResume");
    }

    public void onPause() {
        Log.i(APP_TAG, "MyAdManager onPause");
    }

    public void onStop() {
        Log.i(APP_TAG, "MyAdManager onStop");
    }

    public void onDestroy() {
        Log.i(APP_TAG, "MyAdManager onDestroy");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.i(APP_TAG, "MyAdManager onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(APP_TAG, "MyAdManager onRestoreInstanceState");
    }
}
