/*
 * Robolectric tests for the radar screen and the preferences that steer it. build swaps the
 * activity's private random field for Dice before create, so a test chooses when a point appears
 * by queueing values. The radar ticks on the main looper, so await sleeps and idles it in turns,
 * and stopRadar pauses and stops the controller after each test so no tick carries over.
 * CountingToneGenerator replaces the tone generator's release to count calls, while
 * ShadowToneGenerator keeps each played tone with its duration.
 */
package de.lanrotro.droneradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RadarActivityTest.CountingToneGenerator.class)
public class RadarActivityTest {

    /** Counts the tone generators that are released again. */
    @Implements(ToneGenerator.class)
    public static class CountingToneGenerator extends ShadowToneGenerator {
        /**
         * Static and shared by all generators, so the test that reads it resets it first.
         */
        static int released;

        @Implementation
        protected void release() {
            released++;
        }
    }

    /**
     * The radar's dice: each draw gives the middle of its range (no new point), or the value
     * queued next. A queued 0 on a tick's first draw adds a point there.
     */
    private static class Dice extends Random {
        final ArrayDeque<Integer> next = new ArrayDeque<>();

        @Override
        public int nextInt(int bound) {
            Integer queued = next.poll();
            // Queued values are used in order, one per call whatever the bound; an empty queue
            // gives bound / 2, e.g. 50 for a bound of 100.
            return queued != null ? queued : bound / 2;
        }
    }

    private final Dice dice = new Dice();
    private ActivityController<RadarActivity> controller;

    private ActivityController<RadarActivity> build() throws Exception {
        controller = Robolectric.buildActivity(RadarActivity.class);
        // Set on the constructed activity before setup, so the activity uses Dice from its first
        // tick on.
        Field random = RadarActivity.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(controller.get(), dice);
        return controller;
    }

    /** Stops the radar's timer, which would tick on into the next test. */
    @After
    public void stopRadar() {
        if (controller != null) {
            // Pause before stop, the order the lifecycle requires.
            controller.pause().stop();
        }
    }

    /** Runs the main looper, where the radar ticks every 2.5 s, for up to 10 s until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms bound the wait at about 10 s, and real sleeping lets the timer's
        // time pass; it returns early once done holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the radar has beeped this often in all. */
    private static void awaitBeeps(int count) throws InterruptedException {
        await(() -> ShadowToneGenerator.getPlayedTones().size() >= count);
        // Checked again after the wait, so a time-out or an extra beep fails with the actual
        // count.
        assertEquals(count, ShadowToneGenerator.getPlayedTones().size());
    }

    private static long lastBeepMillis() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Duration of the most recent tone.
        return tones.get(tones.size() - 1).duration().toMillis();
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static Bitmap bitmapOf(RadarActivity activity, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    @Test
    public void startSpinsTheScannerAndTicksBeepAndVibrateByTheRulesAndStopHidesAll() throws Exception {
        // Earlier tests in the same run may already have raised the count.
        CountingToneGenerator.released = 0;
        RadarActivity activity = build().setup().get();
        assertNotNull(bitmapOf(activity, R.id.ivRadarBackground));
        assertNotNull(bitmapOf(activity, R.id.ivRadarMiddlePoint));
        // No scanner bitmap before the radar is started.
        assertNull(bitmapOf(activity, R.id.ivRadarScanner));

        ImageView button = activity.findViewById(R.id.ivButtonStartRadar);
        button.performClick();
        assertNotNull(bitmapOf(activity, R.id.ivRadarScanner));
        assertNotNull(((ImageView) activity.findViewById(R.id.ivRadarScanner)).getAnimation());

        // first tick: nothing on the radar, a faint pip and no vibration
        awaitBeeps(1);
        // An empty radar plays a 50 ms tone and leaves the vibrator unused.
        assertEquals(50, lastBeepMillis());
        assertEquals(0, shadowOf(vibrator()).getMilliseconds());

        // a new point: the long beep and vibration, and the point drawn in the middle
        dice.next.add(0);
        awaitBeeps(2);
        assertEquals(250, lastBeepMillis());
        assertEquals(40, shadowOf(vibrator()).getMilliseconds());
        Bitmap points = bitmapOf(activity, R.id.ivRadarPoints);
        // A visible pixel in the centre shows the point was drawn.
        assertTrue(Color.alpha(points.getPixel(points.getWidth() / 2, points.getHeight() / 2)) > 0);

        // the point still shows: the shorter beep and vibration
        awaitBeeps(3);
        // While the point stays, the tone is 100 ms and the vibration 20 ms.
        assertEquals(100, lastBeepMillis());
        assertEquals(20, shadowOf(vibrator()).getMilliseconds());

        // each tone generator is released once its tone has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(3, CountingToneGenerator.released);

        button.performClick();
        // The second click stops the radar and removes the scanner and points bitmaps.
        assertNull(bitmapOf(activity, R.id.ivRadarScanner));
        assertNull(bitmapOf(activity, R.id.ivRadarPoints));
    }

    @Test
    public void compassTurnsThePointsAndTheNorthMarkAlsoAfterARestart() throws Exception {
        // Compass and north mark are switched on and committed before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_prefs_general_compass", true)
                .putBoolean("app_prefs_general_compassnorth", true).commit();
        // Not set up yet, so the sensors exist before the activity registers its listeners.
        RadarActivity activity = build().get();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);

        // A full stop and restart: listeners must still be registered after resuming again.
        controller.setup().pause().stop().restart().resume();
        assertTrue(sensors.hasListener(activity, accelerometer));
        assertTrue(sensors.hasListener(activity, magnetometer));

        // lying flat, heading east: north is to the left
        for (int i = 0; i < 10; i++) {
            // Gravity along the z axis only, as for a device lying flat.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build(), accelerometer);
        }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-20f, 0f, -40f}).build(), magnetometer);
        activity.findViewById(R.id.ivButtonStartRadar).performClick();
        awaitBeeps(1);

        Bitmap points = bitmapOf(activity, R.id.ivRadarPoints);
        int middle = points.getWidth() / 2;
        // The north mark shows red at the left edge of the middle row, and the top middle stays
        // transparent.
        assertEquals(Color.RED, points.getPixel(2, middle));
        assertEquals(0, Color.alpha(points.getPixel(middle, 2)));
    }

    @Test
    public void preferencesShowFiveCheckBoxesAndBeepOffSilencesTheRadar() throws Exception {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        String[] keys = {"app_prefs_general_beep", "app_prefs_general_vibrate", "app_prefs_general_compass",
                "app_prefs_general_compassnorth", "app_prefs_general_morepoints"};
        boolean[] defaults = {true, true, false, false, false};
        ListView list = prefs.getListView();
        // Exactly five preferences, in the order and with the defaults listed above.
        assertEquals(keys.length, list.getAdapter().getCount());
        for (int i = 0; i < keys.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) list.getAdapter().getItem(i);
            assertEquals(keys[i], box.getKey());
            assertEquals(defaults[i], box.isChecked());
        }
        // Clicking the first item unchecks it and turns beeping off.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("app_prefs_general_beep", true));

        // The first tick adds a point, so the radar would beep and vibrate.
        dice.next.add(0);
        RadarActivity radar = build().setup().get();
        radar.findViewById(R.id.ivButtonStartRadar).performClick();
        // Waits for the points bitmap, since no tone will play to wait for.
        await(() -> bitmapOf(radar, R.id.ivRadarPoints) != null);
        // Vibration still runs at 40 ms, but no tone has played.
        assertEquals(40, shadowOf(vibrator()).getMilliseconds());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
