/*
 * Fetches a JSON app list over HTTP on a background thread and offers the user, in a dialog, the
 * app published most recently after the time stored under appLastNewMsg in the app_prefs
 * preferences. doRequest reads that time on the calling thread, download returns the whole
 * response body, and the worker parses it, stores a new check time and posts showNewApp to the UI
 * thread. showNewApp opens the chosen app's link with an ACTION_VIEW intent when the user says
 * yes. The same activity reference supplies preferences, threads, resources and the dialog's
 * context.
 */
package de.lanrotro.droneradar.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.lanrotro.droneradar.R;

/**
 * Asks the developer's server for its app list and tells the user of the newest app published
 * since the last check. The list is JSON: {"apps": [{"title", "link", "published"}, ...]}, with
 * "published" in seconds since the epoch.
 */
public class MyNewAppsChecker {

    private static final String APP_TAG = "de.lanrotro.droneradar";
    private Activity activity;

    public MyNewAppsChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Fetches the list off the main thread. Only a good answer stores the check time under
     * appLastNewMsg; a failed request or an answer that doesn't parse is logged and shows nothing.
     */
    public void doRequest(final String url) {
        // Read before the thread starts; a missing key gives 0, so on the first check every app
        // with a positive publish time counts as new.
        final SharedPreferences prefs = activity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE);
        final int lastCheck = prefs.getInt("appLastNewMsg", 0);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject newestApp = null;
                final String title, link;
                try {
                    // A failed connection, an HTTP error status, a body that isn't JSON or a
                    // missing "apps" key all end in the catch below, before any time is stored.
                    JSONArray apps = new JSONObject(download(url)).getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {
                        JSONObject app = apps.getJSONObject(i);
                        long published = app.getLong("published");
                        // Keeps the largest time strictly above lastCheck. Example: lastCheck 100,
                        // apps at 90, 150, 120: 90 is skipped, 150 is taken, and 120 doesn't beat
                        // 150. Of two equal times the earlier entry stays.
                        if (published > lastCheck && (newestApp == null || published > newestApp.getLong("published"))) {
                            newestApp = app;
                        }
                    }
                    // A missing "title" or "link" in the chosen app also throws and aborts the
                    // check; no newer app leaves both null, which still counts as a good answer.
                    title = newestApp == null ? null : newestApp.getString("title");
                    link = newestApp == null ? null : newestApp.getString("link");
                } catch (IOException | JSONException e) {
                    Log.e(APP_TAG, "new app check failed: " + e);
                    return;
                }
                // Stored as int seconds, like the value read above, even when nothing is new, so
                // the next check only looks past this moment.
                prefs.edit().putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).apply();

                if (title != null) {
                    // The dialog must be built on the UI thread, not on this worker.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNewApp(title, link);
                        }
                    });
                }
            }
        }, "MyNewAppsChecker").start();
    }

    private static String download(String url) throws IOException {
        // With default settings this is a GET, and an error status makes getInputStream throw an
        // IOException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends, so one is added back; the JSON parser ignores them.
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    private void showNewApp(String title, final String link) {
        // the user may have left meanwhile: a finished activity can't show a dialog
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder dlgNewApp = new AlertDialog.Builder(activity);
        dlgNewApp.setIcon(android.R.drawable.ic_dialog_info);
        dlgNewApp.setTitle(activity.getResources().getString(R.string.app_name));
        // The title fills the format argument of the question string.
        dlgNewApp.setMessage(activity.getResources().getString(R.string.dialog_newapp_question, title));
        dlgNewApp.setPositiveButton(activity.getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The link from the list is opened by whatever handles ACTION_VIEW for that URI.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                dialog.dismiss();
            }
        });
        dlgNewApp.setNegativeButton(activity.getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dlgNewApp.create().show();
    }
}
