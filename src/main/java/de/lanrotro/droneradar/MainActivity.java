/*
 * Shows the app's start menu and routes the user to the other screens. onCreate starts the ad
 * manager and counts launches in shared preferences. On the 10th, 20th or 30th start it asks for a
 * rating; otherwise, from the second start on, with a network and a day since the stored check
 * time, it starts a new-app request. Each onResume measures the screen, scales the title and draws
 * six text buttons into bitmaps through drawButton, swapping pressed and released images from
 * touch listeners. onStop recycles the title bitmap and five of the six button bitmaps and nulls
 * their fields, so onResume has to find and draw them again; lifecycle and state callbacks are
 * also passed to MyAdManager.
 */
package de.lanrotro.droneradar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.droneradar.helper.MyAdManager;
import de.lanrotro.droneradar.helper.MyHelper;
import de.lanrotro.droneradar.helper.MyNewAppsChecker;

public class MainActivity extends Activity {

    /**
     * Tag used by every Log call in this activity.
     */
    private static final String APP_TAG = "de.lanrotro.droneradar";
    /**
     * Seconds since the epoch, read once when the activity object is built. The same value stamps
     * the first and last start and is compared with the stored check time.
     */
    private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);


    /**
     * Replaced with a fresh object on every onResume before it is filled from the default display.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Pixel size of the default display, set in onResume; drawButton sizes its bitmap from the
     * width.
     */
    private int displayWidth, displayHeight;
    /**
     * Screen width divided by the 1080 px reference width: 1.0 at 1080 px, 0.5 at 540 px. Every
     * margin, image size and text size below is multiplied by it.
     */
    private float displayScale;
    // new app check
    private static final int newAppCheckDelay = 24 * 60 * 60; // in seconds
    /**
     * Set in onResume, falling back to Typeface.DEFAULT if the asset fails to load, and used for
     * all button text.
     */
    private Typeface layoutFontFace;
    /**
     * Passed to Color.parseColor in drawButton, so each must be a hex form it accepts or parsing
     * throws. Both background values are equal, so pressing a button only changes its border and
     * text colour.
     */
    private String
            layoutButtonUpColor = "#00BCD4",
            layoutButtonDownColor = "#B2EBF2",
            layoutButtonUpBgcolor = "#000000",
            layoutButtonDownBgcolor = "#000000";
    /**
     * Holds a view only between onResume and onStop; null before the first resume and after a
     * stop.
     */
    private ImageView ivTitle = null;
    /**
     * Looked up again in each onResume, because onStop sets most of these fields to null.
     */
    private ImageView
            buttonStart = null,
            buttonPreferences = null,
            buttonMoreApps  = null,
            buttonAbout = null,
            buttonRate = null,
            buttonExit = null;
    /**
     * Lets the anonymous listeners below reach the activity, since inside them this is the
     * listener object.
     */
    private Context context = this;
    /**
     * Built together with the activity. Each lifecycle and state callback below forwards to it.
     */
    private MyAdManager myAdManager = new MyAdManager(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request must come before setContentView, since window features cannot be
        // requested after content is added.
        super.onCreate(savedInstanceState);

        Log.i(APP_TAG, "onCreate MainActivity");

        // The layout must contain the title and six button ids that onResume looks up.
        setContentView(R.layout.main_activity);
        // Helper
        MyHelper myHelper = new MyHelper(this);

        // init ad
        myAdManager.initAdTypes[0] = true; // activate only first ad type
        // The ad type flag is set before the manager's onCreate and the first load of type 0 that
        // follow.
        myAdManager.onCreate();

        // load first time
        myAdManager.loadAd(0);



        // *******************************************************************************************
        // DATA PREFERENCES
        // *******************************************************************************************
        // local shared preferences
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // Missing keys read as 0, which marks a first launch.
        int prefsStartCounter = prefs.getInt("appStartCounter", 0);
        // Zero means no first-start time has been stored yet; it is written once below.
        int prefsStartFirst = prefs.getInt("appStartFirst", 0);
        // Stored time of the last new-app check in seconds. Zero makes the one-day condition true
        // at any real current time.
        int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0);
        // The counter is raised before it is saved, so the first launch stores 1. The checks below
        // see this launch's number. A recreation after a configuration change is no new start.
        if (savedInstanceState == null) { prefsStartCounter += 1; }

        // The new counter and both time stamps go into one editor and are committed together.
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("appStartCounter", prefsStartCounter);
        // Written only while no positive value is stored, so it keeps the time of the first
        // launch.
        if (prefsStartFirst <= 0) { prefEditor.putInt("appStartFirst", timeNow); }
        prefEditor.putInt("appStartLast", timeNow);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefEditor.apply();

        // WORKFLOW: counter specific pre-startup dialog messages
        // start count 10, 20, 30
        if ((prefsStartCounter == 10) || (prefsStartCounter == 20) || (prefsStartCounter == 30)) {
            // ask the user to rate the app
            AlertDialog.Builder dlgRate = new AlertDialog.Builder(this);
            // The rating dialog is built here and shown while onCreate is still running.
            dlgRate.setIcon(android.R.drawable.ic_dialog_alert);
            dlgRate.setTitle(getResources().getString(R.string.app_name));
            dlgRate.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
            // Yes opens the store listing from the app_marketlink string resource and closes the
            // dialog.
            dlgRate.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // open market listing site
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            // No only closes the dialog; the counter already holds this launch, so the next prompt
            // comes at the next multiple of ten up to 30.
            dlgRate.setNegativeButton(getResources().getString(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Because the new-app check sits in the else branch, it never runs on a rating launch.
            // For example, start 10 shows the dialog only, while start 11 can run the check.
            AlertDialog dialog = dlgRate.create();
            dialog.show();
        }
        else {
            // NEW APP check
            //
            // check if all conditions are ready to do a request to server
            // at least 2 app starts
            // internet connection available
            // at least 24 hrs since the last check
            if ((prefsStartCounter >= 2) && (myHelper.isNetworkConnected())) {
                // check delay 24 hrs
                if ((prefsLastNewAppCheck + newAppCheckDelay) <= timeNow) {
                    // new app check
                    MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(this);
                    // Runs once at least newAppCheckDelay seconds have passed since the stored
                    // check. With a stored value of 1000 it runs when timeNow is 87400 or later.
                    // The request URL comes from the app_newjson string resource.
                    myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
                }
            }
        }
    }


    @Override
    public void onResume() {
        // Everything below runs on each resume, so the layout follows the current screen size, for
        // example after rotation.
        super.onResume();

        Log.i(APP_TAG, "onResume MainsActivity");

        // *******************************************************************************************
        // DYNAMIC LAYOUT
        // *******************************************************************************************
        displayMetrics = new DisplayMetrics();
        // Reads the current display size in pixels; the values feed displayScale and drawButton.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
        // On a 1440 px wide screen this gives 1.333; on 720 px, 0.667.
        displayScale = displayWidth / 1080f; // reference width

        try {
            // Loaded again on each resume; if the asset is missing or unreadable the catch below
            // uses the default font instead.
            layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (Exception e) {
            // we got an problem with loading the font, so let the default font
            Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
            layoutFontFace = Typeface.DEFAULT;
        }

        // Title margins and size scale with the screen. At 720 px wide, the margins are 93 px and
        // the image is 640 x 76.
        ivTitle = findViewById(R.id.ivTitle);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logoParams.setMargins(0, (int) (140 * displayScale), 0, (int) (140 * displayScale));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The resource is decoded at full size, then a filtered scaled copy is made; only that
        // copy is set on the view.
        Bitmap logoBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(getResources(), R.drawable.title),
                (int) (960 * displayScale),
                (int) (114 * displayScale),
                true
        );
        ivTitle.setImageBitmap(logoBitmap);
        // Gives the title its centred position and the scaled top and bottom margins set above.
        ivTitle.setLayoutParams(logoParams);

        // buttons
        buttonStart = findViewById(R.id.ivButtonStart);
        buttonPreferences = findViewById(R.id.ivButtonPreferences);
        buttonMoreApps = findViewById(R.id.ivButtonMoreApps);
        buttonAbout = findViewById(R.id.ivButtonAbout);
        buttonRate = findViewById(R.id.ivButtonRate);
        buttonExit = findViewById(R.id.ivButtonExit);
        // dynamic width and centered
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0,0,0,(int)(60 * displayScale)); // margin bottom
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        // add click listener and touch listener
        //
        buttonStart.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // Start opens RadarActivity.
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RadarActivity.class);
                startActivity(intent);
            }
        });
        // Draws a new pressed image on touch down and a new released image on release or cancel.
        // Returning false lets the click listener still receive the event.
        buttonStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonStart.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonStart.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonStart_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonStart.setLayoutParams(buttonParams);
        //
        buttonPreferences.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // Preferences opens PrefsActivity, with the same pressed-image swap as Start.
        buttonPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrefsActivity.class);
                startActivity(intent);
            }
        });
        buttonPreferences.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonPreferences.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonPreferences.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonPreferences_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonPreferences.setLayoutParams(buttonParams);
        //
        buttonMoreApps.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // More apps opens MoreGamesActivity without the QuitApp extra that quitApp adds.
        buttonMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MoreGamesActivity.class);
                startActivity(intent);
            }
        });
        buttonMoreApps.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonMoreApps.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonMoreApps.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonMoreApps_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonMoreApps.setLayoutParams(buttonParams);
        //
        buttonAbout.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // About opens AboutActivity.
        buttonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
            }
        });
        buttonAbout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonAbout.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonAbout.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonAbout_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonAbout.setLayoutParams(buttonParams);
        //
        buttonRate.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // Rate opens the same store link as the rating dialog and the menu entry.
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open market listing site
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
                startActivity(intent);
            }
        });
        buttonRate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonRate.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonRate.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonRate_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonRate.setLayoutParams(buttonParams);
        //
        buttonExit.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
        // Exit does not finish directly; it opens the same quit dialog as the back key.
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitApp();
            }
        });
        buttonExit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonExit.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonDownColor, layoutButtonDownBgcolor) );
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonExit.setImageBitmap( drawButton(getResources().getString(R.string.mainscreen_buttonExit_title), layoutButtonUpColor, layoutButtonUpBgcolor) );
                }
                return false;
            }
        });
        buttonExit.setLayoutParams(buttonParams);


        // resume ad if exists
        myAdManager.onResume();
    }

    @Override
    public void onPause() {
        // Only logs the pause and pauses ads; the layout stays until onStop.
        super.onPause();
        Log.i(APP_TAG, "onPause MainActivity");

        // pause ad
        myAdManager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(APP_TAG, "onStop MainActivity");

        // Ads are stopped first, then the title and button bitmaps are released below.
        myAdManager.onStop();

        // clean garbage
        if (ivTitle != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
            // The view drops its image before the bitmap is recycled, so it never draws a recycled
            // bitmap.
            ivTitle.setImageBitmap(null);
            ivTitle.setImageDrawable(null);
            // A null field tells later stops there is nothing to release; onResume assigns it
            // again.
            ivTitle = null;
            // getDrawable returns null if the view has no image; the cast relies on setImageBitmap
            // having wrapped the bitmap in a BitmapDrawable.
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                // Checking isRecycled keeps the same bitmap from being recycled twice.
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }

        // The same release steps are applied to each button; onResume draws new bitmaps for them.
        if (buttonStart != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonStart.getDrawable();
            buttonStart.setImageBitmap(null);
            buttonStart.setImageDrawable(null);
            buttonStart = null;
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (buttonMoreApps != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonMoreApps.getDrawable();
            buttonMoreApps.setImageBitmap(null);
            buttonMoreApps.setImageDrawable(null);
            buttonMoreApps = null;
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (buttonRate != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonRate.getDrawable();
            buttonRate.setImageBitmap(null);
            buttonRate.setImageDrawable(null);
            buttonRate = null;
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (buttonAbout != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonAbout.getDrawable();
            buttonAbout.setImageBitmap(null);
            buttonAbout.setImageDrawable(null);
            buttonAbout = null;
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (buttonExit != null) {
            // recycle bitmap
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) buttonExit.getDrawable();
            buttonExit.setImageBitmap(null);
            buttonExit.setImageDrawable(null);
            buttonExit = null;
            if (tmpBitmapDrawable != null)
            {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the ad manager release whatever it still holds once the activity is destroyed.
        super.onDestroy();

        Log.i(APP_TAG, "onDestroy MainActivity");

        myAdManager.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The framework state is saved first, then the ad manager adds its own values to the same
        // bundle.
        super.onSaveInstanceState(savedInstanceState);

        Log.i(APP_TAG, "onSaveInstanceState MainActivity");

        // save ad data
        myAdManager.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Ad data is restored from the bundle before the framework restores view state.
        Log.i(APP_TAG, "onRestoreInstanceState MainActivity");

        // restore ad data
        myAdManager.onRestoreInstanceState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    public Bitmap drawButton(String text, String bordercolor, String backgroundcolor) {
        // The button size follows the screen width and the 1080 px reference. At 1080 px wide it
        // is 970 x 120; at 720 px the scale is 0.667, giving 720 - 73 = 647 x 80. It needs
        // displayWidth, displayScale and layoutFontFace from onResume. Before that the width
        // is 0 and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(displayWidth - (int)(110 * displayScale), (int)(120 * displayScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // One paint object is reused for the border, the fill and the text, changing its colour
        // between the steps.
        Paint paint = new Paint();
        paint.setTypeface(layoutFontFace);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        // draw border
        paint.setColor(Color.parseColor(bordercolor));
        // The whole bitmap is filled with the border colour first. The fill below is inset by 1
        // px, leaving a 1 px outline. The 12 px corner radius is not scaled.
        canvas.drawRoundRect(
                new RectF(	0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight()), 12, 12, paint);
        // draw inside
        paint.setColor(Color.parseColor(backgroundcolor));
        // Inset by 1 px on every side, with the same fixed 12 px corner radius as the border.
        canvas.drawRoundRect(
                new RectF(	1,
                        1,
                        bitmap.getWidth()-1,
                        bitmap.getHeight()-1), 12, 12, paint);

        // draw text
        paint.setColor(Color.parseColor(bordercolor));
        // Text alpha 200 of 255 lets some of the background show through the border colour.
        paint.setAlpha(200);
        // 72 px at the 1080 px reference, 48 px at 720 px.
        paint.setTextSize(72 * displayScale);
        paint.setFakeBoldText(false);
        // With centre alignment, x is the middle of the bitmap. The baseline sits at 84 of the 120
        // scaled pixels of height, so the text stays in the same place at any width.
        canvas.drawText(text, (bitmap.getWidth() / 2), (84 * displayScale), paint);

        // The caller owns the new bitmap; it is recycled in onStop only if it is still set on a
        // button then.
        return bitmap;
    }



    // *********************************************************************************************
    // Global Menu Button (Hardware Button)
    // *********************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super.onKeyDown is skipped, so the quit dialog stands in for the
        // default back handling; other keys go to the superclass.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            quitApp();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Three choices: open more apps and finish, finish only, or cancel and stay on this screen.
     */
    public void quitApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_quitapp));
        builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
        builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // load more apps and quit
                Log.d(APP_TAG, "load more apps (user clicked yes)");
                Intent intent = new Intent(context, MoreGamesActivity.class);
                // Only this launch of MoreGamesActivity carries QuitApp set to true; the button
                // and menu launches leave it out.
                intent.putExtra("QuitApp", true);
                startActivity(intent);
                // quit
                finish();
                // Called right after finish so the closing of this activity runs without a
                // transition animation.
                overridePendingTransition(0, 0);
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(APP_TAG, "quit app");
                // Closes this activity without opening any other screen.
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only logs; the dialog closes and the menu stays open.
                Log.d(APP_TAG, "cancel quit");
            }
        });
        builder.show();
    }
    // *********************************************************************************************
    // Create Options Menu (... Button)
    // *********************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Fills the options menu from the defaultmenu resource; returning true lets it be shown.
        inflater.inflate(R.menu.defaultmenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // share with your friends
            case R.id.menu_sharefriends:
                // Shares the app_sharelink text, with a subject, through a system chooser titled
                // with share_via.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
                startActivity(Intent.createChooser(
                        intent,
                        getResources().getString(R.string.share_via)
                ));
                break;
            // more apps
            case R.id.menu_moreapps:
                // Opens the more apps screen from the menu, without the quit flag.
                Intent startMoreApps = new Intent(this, MoreGamesActivity.class);
                startActivity(startMoreApps);
                break;
            // rate this app
            case R.id.menu_rateapp:
                // open market listing site
                Intent startRateApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
                // Opens the same store link as the Rate button.
                startActivity(startRateApp);
                break;
        }
        // Returns true for every item, including ids not matched above, so none are passed on to
        // the superclass.
        return true;
    }

}
