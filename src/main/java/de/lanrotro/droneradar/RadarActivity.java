/*
 * Shows a full-screen radar screen with concentric rings, a rotating sweep and randomly generated
 * points that drift and expire, with optional beeps, vibration and a compass rotation taken from
 * default shared preferences. The start/stop button flips isRadarRunning. That flag drives
 * setRadarRotation, which handles the sweep bitmap and an endless RotateAnimation, and
 * setRadarPointer, which runs a java.util.Timer whose ticks are posted to the main thread through
 * a Handler. Each tick ages, moves, removes and spawns rows of radarPoints, redraws the points
 * bitmap and picks a feedback level. With the compass on, onSensorChanged filters accelerometer
 * and magnetometer readings into azimuthLast, which rotates the points bitmap. onResume rebuilds
 * every view bitmap, scaled from a 1080-pixel-wide reference, and resets the radar to stopped,
 * while onStop cancels timer, vibration and animation and recycles those bitmaps.
 */
package de.lanrotro.droneradar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.droneradar.helper.MyAdManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener so the activity can register itself for accelerometer and
 * magnetometer updates when the compass preference is on.
 */
public class RadarActivity extends Activity implements SensorEventListener {

    private static final String APP_TAG = "de.lanrotro.droneradar";
    private final Integer timeNow = (int) (System.currentTimeMillis() / 1000L);
    private int displayWidth, displayHeight;
    /**
     * Screen width divided by 1080, and every pixel size in layout and drawing is multiplied by
     * it; a 720-pixel-wide screen gives 0.667, so 120 * displayScale becomes 80.
     */
    private float displayScale;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Typeface layoutFontFace;
    private String layoutButtonUpColor = "#00BCD4";
    private String layoutButtonDownColor = "#B2EBF2";
    private String layoutButtonUpBgcolor = "#000000";
    private String layoutButtonDownBgcolor = "#000000";
    private int radarCircleColor = Color.parseColor("#00BCD4");
    private int radarPointColor = Color.parseColor("#81D7FF");
    private int radarNorthColor = Color.parseColor("#FF0000");
    private boolean isRadarRunning;
    private ImageView ivTitle = null;
    private ImageView ivRadarBackground = null;
    private ImageView ivRadarPoints = null;
    private ImageView ivRadarScanner = null;
    private ImageView ivRadarMiddlePoint = null;
    private ImageView ivButtonStartRadar = null;
    /**
     * Side length of every square radar bitmap, and the size passed to isPointOnRadar; set in
     * onResume to the width minus 120 scaled pixels, e.g. 1080 - 120 = 960 at scale 1.
     */
    private int radarSize;
    private RotateAnimation rotateAnimationRadar = null;
    private Timer radarPointTimer = null;
    /**
     * Time of the last points update, or 0 while stopped; each tick subtracts the time since then
     * from every point's remaining time.
     */
    private long radarTimerTick = 0L;
    /**
     * Milliseconds per sweep revolution and also the points timer period, so the points are
     * updated once per sweep.
     */
    private final int radarRoundTime = 2500;
    // each row: remaining time, x, y, movement x, movement y
    private int[][] radarPoints = new int[][]{
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0},
    };
    private final Random random = new Random();
    /**
     * Filled from preferences in onCreate only, so a changed setting applies the next time the
     * activity is created.
     */
    private boolean playBeep, doVibrate, useCompass, showCompassNorth, showMorePoints;
    private SensorManager sensorManager = null;
    private Sensor sensorAccelerometer;
    private Sensor sensorMagnetometer;
    /**
     * Earliest time the orientation is recomputed; it moves 100 ms ahead only after the heading
     * has changed by at least one degree.
     */
    private long nextSensorTick = 0L;
    /**
     * Low-pass filtered sensor vectors that start at zero and are updated in place by
     * onSensorChanged.
     */
    private float[] sensorValueGravity = new float[3];
    private float[] sensorValueGeomagnetic = new float[3];
    private float azimuth = 0.00f;
    /**
     * Last heading in degrees, 0 up to but not including 360, that differed from its predecessor
     * by at least one degree; the points bitmap is rotated by this value, not by azimuth.
     */
    private float azimuthLast = 0.00f;
    /**
     * Fetched lazily on the first vibration and cancelled and cleared in onStop.
     */
    private Vibrator vibrator = null;
    /**
     * Used inside the timer's anonymous runnables, where this would refer to the runnable rather
     * than the activity.
     */
    private Context context = this;

    // ADMANAGER ////////////////////////////////////////////////////////
    private MyAdManager myAdManager = new MyAdManager(this);

    // GENERALS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(APP_TAG, "onCreate RadarActivity");

        // requestWindowFeature has to run before setContentView, otherwise Android throws, so the
        // window flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.radar_activity);
        
        // INIT ADS /////////////////////////////////////
        myAdManager.initAdTypes[0] = true;
        myAdManager.initAdTypes[1] = true;
        myAdManager.onCreate();
        
        // Defaults: beep and vibration on, compass, north marker and extra points off.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        playBeep = prefs.getBoolean("app_prefs_general_beep", true);
        doVibrate = prefs.getBoolean("app_prefs_general_vibrate", true);
        useCompass = prefs.getBoolean("app_prefs_general_compass", false);
        showCompassNorth = prefs.getBoolean("app_prefs_general_compassnorth", false);
        showMorePoints = prefs.getBoolean("app_prefs_general_morepoints", false);

        // Sensors are only looked up when the compass is wanted; otherwise sensorManager stays
        // null and onResume and onPause skip registration.
        if (useCompass) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        
        // LOAD ADS ///////////////
        myAdManager.loadAd(0);
        myAdManager.loadAd(1, 2500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(APP_TAG, "onResume RadarActivity");

        // Recomputed on every resume because onStop drops all view bitmaps and this method
        // rebuilds them at the current screen size.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;
        displayScale = (float) displayWidth / 1080;
        // Example at 1080 px width: displayScale 1.0 and radarSize 960; at 720 px: 0.667 and 720 -
        // 80 = 640.
        radarSize = (int) (displayWidth - (120 * displayScale));
        try
        {
            // Falls back to the default typeface when the asset cannot be loaded, so drawButton
            // always has a font.
            layoutFontFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        }
        catch (Exception ex)
        {
            Log.e(APP_TAG, "Typeface.createFromAsset: " + ex);
            layoutFontFace = Typeface.DEFAULT;
        }
        // Every resume starts with the radar stopped, so the button is drawn with the start label
        // below.
        isRadarRunning = false;

        // SET TITLE /////////////////////////////////////////////////////////
        ivTitle = findViewById(R.id.ivTitle);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        logoParams.setMargins(0, (int) (75 * displayScale), 0, (int) (100 * displayScale));
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        // Title image scaled to 960 x 114 pixels at scale 1, i.e. 960/1080 of the screen width.
        Bitmap logoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.title), (int) (960 * displayScale), (int) (114 * displayScale), true);
        ivTitle.setImageBitmap(logoBitmap);
        ivTitle.setLayoutParams(logoParams);

        // SET RADAR BACKGROUND //////////////////////////////////////////////
        ivRadarBackground = findViewById(R.id.ivRadarBackground);
        ivRadarBackground.setImageBitmap(bitmapRadarBackground(radarSize));

        // SET RADAR POINTS //////////////////////////////////////////////////
        ivRadarPoints = findViewById(R.id.ivRadarPoints);

        // SET RADAR SCANNER /////////////////////////////////////////////////
        ivRadarScanner = findViewById(R.id.ivRadarScanner); 
        // The sweep view stays empty until the radar is started, when setRadarRotation fills it.
        ivRadarScanner.setImageBitmap(null);

        // SET RADAR START/STOP BUTTON ///////////////////////////////////////
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, (int) (75 * displayScale), 0, 0);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        ivButtonStartRadar = findViewById(R.id.ivButtonStartRadar);
        ivButtonStartRadar.setLayoutParams(buttonParams);
        ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));
        ivButtonStartRadar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // radarTimerTick is set before setRadarPointer, so the first timer tick, which
                // runs immediately, sees almost no elapsed time; stopping sets it to 0, which
                // makes the aging step skip.
                isRadarRunning = !isRadarRunning;
                radarTimerTick = isRadarRunning ? System.currentTimeMillis() : 0L;
                setRadarRotation();
                setRadarPointer();
                ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));
            }
        });
        // Redraws the button in the pressed colours on touch down and back to the normal colours
        // on up or cancel; the label follows the same running-to-stop mapping as the click
        // handler.
        ivButtonStartRadar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(!isRadarRunning ? R.string.radarscreen_buttonStartRadar_title : R.string.radarscreen_buttonStopRadar_title), layoutButtonDownColor, layoutButtonDownBgcolor));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString(!isRadarRunning ? R.string.radarscreen_buttonStartRadar_title : R.string.radarscreen_buttonStopRadar_title), layoutButtonUpColor, layoutButtonUpBgcolor));
                }
                // Returning false leaves the event unconsumed, so the click listener above still
                // fires.
                return false;
            }
        });

        // SET RADAR MIDDLE POINT ////////////////////////////////////////////
        ivRadarMiddlePoint = findViewById(R.id.ivRadarMiddlePoint);
        ivRadarMiddlePoint.setImageBitmap(bitmapRadarMiddlePoint(radarSize));

        // Only the compass configuration has a sensor manager; both sensors report to
        // onSensorChanged at game rate until onPause unregisters them.
        if (sensorManager != null) {
            sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, sensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
        }

        myAdManager.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(APP_TAG, "onPause RadarActivity");
        
        myAdManager.onPause();
        
        if (sensorManager != null) {
            // Unregisters this listener from every sensor at once.
            sensorManager.unregisterListener(this);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.i(APP_TAG, "onStop RadarActivity");
        
        myAdManager.onStop();
        
        // Stopping the timer here means no later tick touches the views that are released below.
        if (radarPointTimer != null) {
            radarPointTimer.cancel();
            radarPointTimer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (rotateAnimationRadar != null) {
            rotateAnimationRadar.cancel();
            rotateAnimationRadar = null;
        }

        // Each view's bitmap is detached before it is recycled, and the view reference is set to
        // null; onResume looks the views up again and gives them new bitmaps.
        BitmapDrawable tmpBitmapDrawable;
        Bitmap tmpBitmap;

        if (ivTitle != null) {
            tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
            ivTitle.setImageBitmap(null);
            ivTitle.setImageDrawable(null);
            ivTitle = null;
            // Views that were never given a bitmap, such as the points view before the first tick,
            // return a null drawable and are skipped.
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        
        if (ivRadarPoints != null) {
            tmpBitmapDrawable = (BitmapDrawable)ivRadarPoints.getDrawable();
            ivRadarPoints.setImageBitmap(null);
            ivRadarPoints.setImageDrawable(null);
            ivRadarPoints = null;
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (ivRadarScanner != null) {
            tmpBitmapDrawable = (BitmapDrawable)ivRadarScanner.getDrawable();
            ivRadarScanner.setImageBitmap(null);
            ivRadarScanner.setImageDrawable(null);
            ivRadarScanner = null;
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (ivRadarBackground != null) {
            tmpBitmapDrawable = (BitmapDrawable)ivRadarBackground.getDrawable();
            ivRadarBackground.setImageBitmap(null);
            ivRadarBackground.setImageDrawable(null);
            ivRadarBackground = null;
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (ivButtonStartRadar != null) {
            tmpBitmapDrawable = (BitmapDrawable)ivButtonStartRadar.getDrawable();
            ivButtonStartRadar.setImageBitmap(null);
            ivButtonStartRadar.setImageDrawable(null);
            ivButtonStartRadar = null;
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
        if (ivRadarMiddlePoint != null) {
            tmpBitmapDrawable = (BitmapDrawable)ivRadarMiddlePoint.getDrawable();
            ivRadarMiddlePoint.setImageBitmap(null);
            ivRadarMiddlePoint.setImageDrawable(null);
            ivRadarMiddlePoint = null;
            if (tmpBitmapDrawable != null && tmpBitmapDrawable.getBitmap() != null) {
                tmpBitmap = tmpBitmapDrawable.getBitmap();
                if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                    tmpBitmap.recycle();
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(APP_TAG, "onDestroy RadarActivity");
        
        myAdManager.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(APP_TAG, "onSaveInstanceState RadarActivity");
        
        myAdManager.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(APP_TAG, "onRestoreInstanceState RadarActivity");

        myAdManager.onRestoreInstanceState(savedInstanceState);
        
        super.onRestoreInstanceState(savedInstanceState);
    }

    // SENSOR EVENT LISTENER (used for compass)
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both filters and the azimuth update run while holding the activity's monitor.
        synchronized (this) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Exponential smoothing: each reading contributes 3 percent. Starting from zero,
                // one reading of 9.81 yields 0.29, and after 100 steady readings the value reaches
                // about 95 percent (1 - 0.97^100 ≈ 0.95).
                final float alpha = 0.97f;
                sensorValueGravity[0] = alpha * sensorValueGravity[0] + (1.00f - alpha) * event.values[0];
                sensorValueGravity[1] = alpha * sensorValueGravity[1] + (1.00f - alpha) * event.values[1];
                sensorValueGravity[2] = alpha * sensorValueGravity[2] + (1.00f - alpha) * event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                final float alpha = 0.97f;
                sensorValueGeomagnetic[0] = alpha * sensorValueGeomagnetic[0] + (1.00f - alpha) * event.values[0];
                sensorValueGeomagnetic[1] = alpha * sensorValueGeomagnetic[1] + (1.00f - alpha) * event.values[1];
                sensorValueGeomagnetic[2] = alpha * sensorValueGeomagnetic[2] + (1.00f - alpha) * event.values[2];
            }
            // Between an accepted heading change and 100 ms later, readings are still filtered but
            // no orientation is computed.
            if (System.currentTimeMillis() >= nextSensorTick) {
                float[] R = new float[9];
                float[] I = new float[9];
                
                // getRotationMatrix returns false while the vectors cannot give an orientation,
                // for instance when the filtered gravity is still near zero; azimuth is then left
                // unchanged.
                if (SensorManager.getRotationMatrix(R, I, sensorValueGravity, sensorValueGeomagnetic)) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // orientation[0] is in radians from -π to π; adding 360 and taking the
                    // remainder maps it to 0–360, e.g. -90° becomes 270° and 45° stays 45°.
                    azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360.00f);
                    // Changes smaller than one degree are ignored and do not start the 100 ms
                    // pause, so the next event tries again.
                    if (azimuth >= (azimuthLast + 1.00f) || azimuth <= (azimuthLast - 1.00f)) {
                        azimuthLast = azimuth;
                        nextSensorTick = System.currentTimeMillis() + 100L;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // BITMAP DRAW/SET
    public Bitmap drawButton(String buttonText, String bordercolor, String backgroundcolor) {

        // Button width is the screen width minus 110 scaled pixels and height 120 scaled pixels,
        // e.g. 970 x 120 at scale 1.
        Bitmap bitmap = Bitmap.createBitmap(displayWidth - (int) (110 * displayScale), (int) (120 * displayScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setTypeface(layoutFontFace);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);

        paint.setColor(Color.parseColor(bordercolor));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 12, 12, paint);
        paint.setColor(Color.parseColor(backgroundcolor));
        // Drawing the background rectangle 1 pixel inside the border-coloured one leaves a 1-pixel
        // rounded outline.
        canvas.drawRoundRect(new RectF(1, 1, bitmap.getWidth() - 1, bitmap.getHeight() - 1), 12, 12, paint);
        paint.setColor(Color.parseColor(bordercolor));
        paint.setAlpha(200);
        paint.setTextSize(72 * displayScale);
        paint.setFakeBoldText(false);
        // Text is centred horizontally with its baseline 84 scaled pixels from the top, fitting
        // 72-pixel text into the 120-pixel height.
        canvas.drawText(buttonText, bitmap.getWidth() / 2, 84 * displayScale, paint);

        return bitmap;
    }
    
    private Bitmap bitmapRadarBackground(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        float center = size / 2.00f;
        float border = 3.00f * displayScale;

        paint.setColor(radarCircleColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        int circleCount = 6;
        // Six evenly spaced rings that stop two stroke widths inside the edge so the outer ring is
        // not clipped; with size 960 and scale 1: (480 - 6) / 6 = 79, giving radii 79, 158 … 474.
        float circleRadiusPerCount = (center - (border * 2.00f)) / circleCount;

        // draw radar background //////////////////////////////////
        for (int i = 1; i <= circleCount; i++) {
            canvas.drawCircle(center, center, i * circleRadiusPerCount, paint);
        }
        
        return bitmap;
    }

    private Bitmap bitmapRadarMiddlePoint(int size) {
        Log.d(APP_TAG, "setRadarMiddlePoint()");

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float center = size / 2.00f;

        paint.setColor(radarCircleColor);
        paint.setStyle(Paint.Style.FILL);
        // Centre dot radius is 1/25 of the half size, e.g. 480 / 25 = 19.2 px; blips use the same
        // radius.
        canvas.drawCircle(center, center,  center / 25.00f, paint);

        return bitmap;
    }

    private Bitmap bitmapRadarScanner(int size) {
        Log.d(APP_TAG, "setRadarScanner()");

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float center = size / 2.00f;

        paint.setAlpha(100);
        paint.setStyle(Paint.Style.FILL);
        // The sweep gradient runs clockwise from fully transparent at the 3 o'clock line to
        // radarCircleColor just before returning to it, so the bright edge sits at 3 o'clock
        // before rotation.
        paint.setShader(new SweepGradient(center, center, 0, radarCircleColor));
        RectF rectForPartOfCircle = new RectF();
        rectForPartOfCircle.set(0, 0, size, size);
        // A full 360-degree wedge over the whole square fills the circle with the gradient; the
        // 100 alpha set above makes it translucent.
        canvas.drawArc(rectForPartOfCircle, 0.00f, 360f, true, paint);
        paint.setShader(null);
        paint.setAlpha(255);

        return bitmap;
    }

    private Bitmap bitmapRadarPoints(int size) {
        Log.d(APP_TAG, "bitmapRadarPoints()");

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (useCompass) {
            // With the compass on, every point and the north marker are drawn on a canvas rotated
            // against the heading around the bitmap centre, and the matrix is restored at the end.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.rotate(-azimuthLast, size / 2, size / 2);
        }
        
        float center = size / 2.00f;

        paint.setColor(radarPointColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(200);

        // draw radar points ////////////////////////////////////////////
        for (int i = 0; i < radarPoints.length; i++) {
            // Free slots are all zeros, so a remaining time of at least 1 and coordinates of at
            // least 1 mark a live point; the circle test skips any point that has drifted off the
            // radar.
            if (radarPoints[i][0] >= 1 && radarPoints[i][1] >= 1 && radarPoints[i][2] >= 1 && isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                canvas.drawCircle(radarPoints[i][1], radarPoints[i][2],  center / 25.00f, paint);
            }
        }

        if (useCompass) {
            if (showCompassNorth) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(radarNorthColor);
                paint.setAlpha(255);
                // North marker near the top edge of the rotated canvas, so it turns with the
                // heading like the points.
                canvas.drawCircle(size / 2.00f, 7.50f * displayScale, 10.00f * displayScale, paint);
            }

            canvas.restore();
        }

        return bitmap;
    }

    // RADAR AND POINTS
    private void setRadarRotation() {
        Log.d(APP_TAG, "startRadarRotation()");

        // START/STOP RADAR SCANNER //////////////////////////////////////////
        if (ivRadarScanner != null) {
            if (isRadarRunning) {
                // A fresh sweep bitmap is created on each start because stopping clears the view's
                // image.
                ivRadarScanner.setImageBitmap(bitmapRadarScanner(radarSize));
                // Any previous animation is cancelled before a new one is created, so only one
                // rotation drives the view.
                if (rotateAnimationRadar != null) {
                    rotateAnimationRadar.cancel();
                    rotateAnimationRadar = null;
                }
                // Rotates from 270 to 630 degrees, one full turn around the view centre; the
                // 270-degree start turns the gradient's bright 3 o'clock edge to 12 o'clock.
                rotateAnimationRadar = new RotateAnimation(270.00f, 630.00f, RotateAnimation.RELATIVE_TO_SELF, 0.50f, RotateAnimation.RELATIVE_TO_SELF, 0.50f);
                rotateAnimationRadar.setInterpolator(new LinearInterpolator());
                rotateAnimationRadar.setFillAfter(true);
                rotateAnimationRadar.setRepeatMode(Animation.RESTART);
                rotateAnimationRadar.setDuration(radarRoundTime);
                // Repeats forever at one turn per radarRoundTime with a linear speed, until the
                // stop branch clears it.
                rotateAnimationRadar.setRepeatCount(Animation.INFINITE);
                rotateAnimationRadar.start();
                ivRadarScanner.startAnimation(rotateAnimationRadar);
            } else {
                // Stopping cancels the animation, removes it from the view and empties the sweep
                // image.
                if (rotateAnimationRadar != null) {
                    rotateAnimationRadar.cancel();
                }
                ivRadarScanner.clearAnimation();
                ivRadarScanner.setImageBitmap(null);
            }
        }
    }

    private void setRadarPointer() {
        Log.d(APP_TAG, "setRadarPointer()");

        if (isRadarRunning) {
            // Created on the calling main thread; the timer thread posts every tick through it, so
            // all view, point and sound work runs on the main thread.
            final Handler handler = new Handler();

            // Only one timer exists at a time; starting again while a timer is still present adds
            // nothing.
            if (radarPointTimer == null) {
                Log.d(APP_TAG, "setRadarPointer(TRUE)");

                TimerTask radarPointTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // A tick that arrives after the radar was stopped cancels its own
                                // timer.
                                if (!isRadarRunning) {

                                    radarPointTimer.cancel();
                                    radarPointTimer = null;

                                } else {
                                    long currentTick = System.currentTimeMillis();
                                    boolean addedNewPoint = false;

                                    // REMAINING TIME, PX, PY, MX, MY
                                    if (radarTimerTick >= 1) {
                                        // Aging is skipped while radarTimerTick is 0. Each point
                                        // loses the time since the last tick (about 2500 ms after
                                        // the first) and, if still alive, moves by its per-tick
                                        // step.
                                        for (int i = 0; i < radarPoints.length; i++) {
                                            radarPoints[i][0] -= (currentTick - radarTimerTick); // remaining frame time
                                            if (radarPoints[i][0] >= 1) {
                                                // points still visible, do motion ...
                                                radarPoints[i][1] += radarPoints[i][3];
                                                radarPoints[i][2] += radarPoints[i][4];
                                            }
                                            // Expired points and points pushed outside the circle
                                            // are reset to all zeros, which marks the slot as free
                                            // for spawning.
                                            if (radarPoints[i][0] <= 0 || !isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                                                radarPoints[i][0] = 0;
                                                radarPoints[i][1] = 0;
                                                radarPoints[i][2] = 0;
                                                radarPoints[i][3] = 0;
                                                radarPoints[i][4] = 0;
                                            }
                                        }
                                    }

                                    // generate new radar point ////////////////////////////
                                    if (random.nextInt(showMorePoints ? 10 : 20) <= 2) {
                                        // Reached when a draw of 0–2 comes out: 3 in 10 with more
                                        // points on, otherwise 3 in 20.
                                        Log.d(APP_TAG, "generate new RadarPoint");
                                        boolean addNewPoint = true;
                                        for (int i = 0; i < radarPoints.length; i++) {
                                            // Fills free slots in array order; after each fill
                                            // addNewPoint decides whether the next free slot is
                                            // filled too, and once false, no further slot is
                                            // filled this tick.
                                            if (addNewPoint && radarPoints[i][0] == 0 && radarPoints[i][1] == 0 && radarPoints[i][2] == 0) {
                                                // Lifetime of 2500 to 19999 ms, which at one tick
                                                // per 2500 ms keeps a point alive for 1 to 8 ticks.
                                                radarPoints[i][0] = random.nextInt(17500) + 2500;
                                                // Coordinates keep a 25-scaled-pixel margin on each
                                                // side, e.g. 25 to 934 for size 960.
                                                radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                                                radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                                                // Corner positions outside the circle are redrawn
                                                // until one lands inside.
                                                while (!isPointOnRadar(radarPoints[i][1], radarPoints[i][2], radarSize)) {
                                                    radarPoints[i][1] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                                                    radarPoints[i][2] = random.nextInt(radarSize - (int) (50 * displayScale)) + (int) (25 * displayScale);
                                                }
                                                // Per-tick step of 0 to 49 scaled pixels on each
                                                // axis; both are non-negative, so points only drift
                                                // right and down.
                                                radarPoints[i][3] = random.nextInt((int) (50 * displayScale));
                                                radarPoints[i][4] = random.nextInt((int) (50 * displayScale));
                                                // Chance of also filling the next free slot: 7 in 15
                                                // with more points on, otherwise 2 in 10.
                                                addNewPoint = random.nextInt(showMorePoints ? 15 : 10) > 7;
                                                addedNewPoint = true;
                                            }
                                        }
                                    }

                                    // redraw bitmap ///////////////////////////////////////
                                    ivRadarPoints.setImageBitmap(bitmapRadarPoints(radarSize));

                                    // BEEP AND VIBRATE ////////////////////////////////////
                                    if (addedNewPoint) {
                                        // Three feedback levels: a new point gives a 250 ms beep
                                        // at volume 80 and a 40 ms vibration; live points without
                                        // a new one give 100 ms at 60 and 20 ms; an empty radar
                                        // gives only a 50 ms beep at 40.
                                        if (playBeep) {
                                            // A new ToneGenerator is created for every beep and
                                            // released once its tone has played.
                                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
                                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 250);
                                            handler.postDelayed(toneGenerator::release, 250);
                                        }
                                        if (doVibrate) {
                                            if (vibrator == null) {
                                                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                            } else {
                                                // An existing vibration is cancelled before starting
                                                // the new one.
                                                vibrator.cancel();
                                            }
                                            vibrator.vibrate(40);
                                        }
                                    } else {
                                        // Sum of all remaining times; expired rows are reset to 0,
                                        // so the sum is positive only when at least one point is
                                        // alive.
                                        int c = 0;
                                        for (int i = 0; i < radarPoints.length; i++) {
                                            c += radarPoints[i][0];
                                        }
                                        if (c >= 1) {
                                            if (playBeep) {
                                                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
                                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 100);
                                                handler.postDelayed(toneGenerator::release, 100);
                                            }
                                            if (doVibrate) {
                                                if (vibrator == null) {
                                                    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                                } else {
                                                    vibrator.cancel();
                                                }
                                                vibrator.vibrate(20);
                                            }
                                        } else {
                                            // Empty radar: a short quiet beep and never a
                                            // vibration.
                                            if (playBeep) {
                                                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 40);
                                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 50);
                                                handler.postDelayed(toneGenerator::release, 50);
                                            }
                                        }
                                    }

                                    // Stores this tick's time as the reference for the next aging
                                    // step.
                                    radarTimerTick = currentTick;

                                }
                            }
                        });
                    }
                };

                radarPointTimer = new Timer();
                // First tick immediately, then every radarRoundTime ms, in step with the sweep
                // period.
                radarPointTimer.schedule(radarPointTimerTask, 0, radarRoundTime);
            }
        } else {
            // Stopping cancels the timer and clears the points image; when no timer exists,
            // nothing happens.
            if (radarPointTimer != null) {
                radarPointTimer.cancel();
                radarPointTimer = null;
                ivRadarPoints.setImageBitmap(null);
            }
        }
    }

    /**
     * True when (x, y) lies within the circle of radius size/2 (truncated) around the centre,
     * compared by squared distance to avoid a square root; for size 960, (25, 480) is 455 away and
     * passes, while (25, 25) gives 414050 > 230400 and fails.
     */
    private boolean isPointOnRadar(int x, int y, int size) {
        int center = (int) (size / 2.00f);
        return ((center - x) * (center - x) + (center - y) * (center - y)) <= (center * center);
    }
}
