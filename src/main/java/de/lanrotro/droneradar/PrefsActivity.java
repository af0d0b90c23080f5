/*
 * Shows the app's settings screen by inflating preference definitions from a resource when the
 * activity is created.
 */
package de.lanrotro.droneradar;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity
{
    private static final String APP_TAG = "de.lanrotro.droneradar";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.i(APP_TAG, "PrefsActivity");
        super.onCreate(savedInstanceState);

        // Called after super.onCreate, once the activity has been set up.
        addPreferencesFromResource(R.layout.preferences);
    }

}
