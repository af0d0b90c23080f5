/*
 * Shows an about screen whose title image, margins and text size are scaled from a 1080-pixel-wide
 * reference to the real display width. Each lifecycle event (create, resume, pause, stop, destroy,
 * save and restore state) is passed on to a MyAdManager owned by this activity. The scaled title
 * bitmap is built in onResume and recycled in onStop, so each return to the foreground decodes it
 * again. An options menu offers sharing, a more-apps screen and a store link, and Back requests
 * one more ad load before finishing.
 */
package de.lanrotro.droneradar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.droneradar.helper.MyAdManager;

public class AboutActivity extends Activity {
	private static final String APP_TAG = "de.lanrotro.droneradar";
	/**
	 * Only a placeholder, because onResume replaces it with fresh metrics each time.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int displayWidth;
	private int displayHeight;
	private float displayScale;
	private ImageView ivTitle = null;
	/**
	 * Built together with the activity, so its initAdTypes flags can be set in onCreate before its
	 * own onCreate runs.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);

		// initialise ads
		myAdManager.initAdTypes[0] = true;
		myAdManager.initAdTypes[1] = true;
		myAdManager.initAdTypes[2] = true;
		// All three flags are set before this call.
		myAdManager.onCreate();
		// load ads
		myAdManager.loadAd(0);
		myAdManager.loadAd(1, 1250, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume AboutActivity");

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// For a 720 px wide screen the scale is 0.667, so the logo becomes 640 by 76 px, its
		// margins 93 px and the text size 32.
		displayScale = displayWidth / 1080f;

		// Looked up again on each resume because onStop sets the field to null.
		ivTitle = findViewById(R.id.ivTitle);

		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		logoParams.setMargins(0, (int) (140f * displayScale), 0, (int) (140f * displayScale));
		logoParams.gravity = Gravity.CENTER_HORIZONTAL;

		Bitmap logoBitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.title),
				(int) (960f * displayScale),
				(int) (114f * displayScale),
				true);
		ivTitle.setImageBitmap(logoBitmap);
		ivTitle.setLayoutParams(logoParams);

		TextView tvAbout = findViewById(R.id.tvAbout);
		// The cast truncates, so the scaled size is always a whole number.
		tvAbout.setTextSize((int) (48f * displayScale));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");

		myAdManager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");

		myAdManager.onStop();

		// The field is null if onResume never ran or onStop already cleaned up, so this block runs
		// at most once per resume.
		if (ivTitle != null) {
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
			// The view lets go of the drawable before the bitmap is recycled, so it never draws a
			// recycled bitmap.
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
			if (tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				// The isRecycled check keeps the same bitmap from being recycled twice.
				if ((tmpBitmap != null) && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");

		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");

		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");

		// The ad manager restores its state before the superclass restores the view state.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The method returns true for every item, including unknown ids that fall to default.
		switch (item.getItemId()) {

		case R.id.menu_sharefriends:
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
			// The chooser lets the user pick the app, and both the subject and the body come from
			// string resources.
			startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
			break;

		case R.id.menu_moreapps:
			Intent intentMoreApps = new Intent(this, MoreGamesActivity.class);
			startActivity(intentMoreApps);
			break;

		case R.id.menu_rateapp:
			Intent shopIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(
					R.string.app_marketlink)));
			startActivity(shopIntent);
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: the ad is requested, finish closes the screen, and returning
		// false skips the superclass handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// load ad before leaving
			myAdManager.loadAd(2);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
