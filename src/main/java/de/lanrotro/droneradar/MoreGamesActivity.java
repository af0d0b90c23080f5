/*
 * Loads a web page, whose URL comes from a string resource, into a full-screen WebView, and passes
 * each lifecycle callback on to an ad manager. The boolean "QuitApp" extra read in onCreate
 * decides when ad index 2 is requested. When the extra is set, the ad is requested right away at
 * startup. Otherwise it is requested when the back key is pressed, just before the activity
 * finishes.
 */
package de.lanrotro.droneradar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.droneradar.helper.MyAdManager;

public class MoreGamesActivity extends Activity 
{
	/**
	 * Kept as a field so the anonymous WebViewClient can hand the activity to Toast, because
	 * `this` inside that class refers to the client.
	 */
	private Context context = this;
	/**
	 * Built while the fields are initialised, so the manager already exists when onCreate forwards
	 * to it.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);
	private boolean isQuitApp = false;
	
    private static final String APP_TAG = "de.lanrotro.droneradar";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.i(APP_TAG, "onCreate MoreGamesActivity");
        
		// Hide Title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.webview_activity);

		// initialize admanager
		myAdManager.initAdTypes[2] = true;
		myAdManager.onCreate();

		// check startup intent
		Intent intent = getIntent();
		Bundle e = intent.getExtras();
		// With no extras, isQuitApp stays false, so no ad is requested here and the back-key
		// handler requests it instead.
		if (e != null) 
		{
			isQuitApp = e.getBoolean("QuitApp", false);
		}
		
		// showing ad if user requests exit
		if(isQuitApp)
		{
			myAdManager.loadAd(2);
		}

    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	Log.i(APP_TAG, "onResume MoreGamesActivity");

		// Handle webview
    	final WebView wvBrowser = findViewById(R.id.wvBrowser);
    	// All of this setup runs in onResume, so the client and settings are applied again and the
    	// URL is reloaded every time the activity returns to the foreground.
    	wvBrowser.setWebViewClient
    	(
    		new WebViewClient()
    		{
    			@Override
    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
    			{
    				Log.d(APP_TAG, "webview-error: " + errorCode);
    				
    				// Swaps the failed page for the bundled offline page and tells the user with a
    				// toast.
    				view.loadUrl("file:///android_asset/html/offline.html");
    				Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline), Toast.LENGTH_LONG).show();
    			}
    		}
    	);
    	wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    	wvBrowser.getSettings().setJavaScriptEnabled(true);
    	wvBrowser.getSettings().setSupportMultipleWindows(false);
    	wvBrowser.getSettings().setSupportZoom(false);
    	wvBrowser.setScrollbarFadingEnabled(true);
    	wvBrowser.setVerticalScrollBarEnabled(false);
    	wvBrowser.getSettings().setUserAgentString(APP_TAG);
    	wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));
		
    	myAdManager.onResume();	
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	Log.i(APP_TAG, "onPause MoreGamesActivity");

        myAdManager.onPause();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        Log.i(APP_TAG, "onStop MoreGamesActivity");

        myAdManager.onStop();
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	Log.i(APP_TAG, "onDestroy MoreGamesActivity");

        myAdManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");

        myAdManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");

        // The ad manager restores its state before super restores the view state.
        myAdManager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When isQuitApp is true, the ad was already requested in onCreate, so back falls through
        // to the default handling without a second request.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (isQuitApp == false))
        {
        	// show commercial
        	myAdManager.loadAd(2);

			// return to previous activity
        	finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
