/*
 * Robolectric tests that launch the app's launcher activity with a fake accelerometer and
 * proximity sensor and a shadow vibrator, then drive it by feeding sensor events and advancing the
 * main looper clock. Each test starts from the freshly set-up activity built in launch, uses send,
 * placeOnChest and pulse to walk it from the button press through chest contact to a reading, and
 * checks the shown text, the last vibration length and which sensor listeners remain. A final test
 * checks the static signal helpers directly with small worked inputs.
 */
package com.lantarel.heartratesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lantarel.heartratesensor")
public class MainActivityTest {

    Sensor accel, proximity;
    ShadowSensorManager sensors;
    ShadowVibrator vibrator;
    /**
     * Kept so a test can drive the activity through pause, stop and destroy.
     */
    ActivityController<? extends Activity> controller;
    MainActivity activity;
    TextView text;

    @Before
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // The activity class comes from the manifest's launch intent, so the tests exercise the
        // declared entry point; the cast to MainActivity fails if the launcher is another class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = (MainActivity) controller.get();
        text = activity.findViewById(R.id.heartrate);
    }

    void send(Sensor sensor, float... values) {
        // Robolectric builds the event and delivers it at once on the test thread.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    void placeOnChest() {
        activity.findViewById(R.id.fab).performClick();
        send(proximity, 0);
        // Idling one second lets delayed work posted on contact run; after it the activity is
        // expected to listen to the accelerometer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // A sample every 20 ms; each beat, every 800 ms (75 BPM), jolts the phone once.
    void pulse(int millis) {
        for (int t = 0; t < millis; t += 20) {
            // Integer division makes z a square wave: t=780 gives 9.8, t=800 gives 10.8, t=1600
            // gives 9.8 again, so one step, and one jerk spike, falls every 800 ms.
            send(accel, 0, 0, 9.8f + t / 800 % 2);
            // Advancing the clock 20 ms per sample keeps event times evenly spaced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void launchShowsTextAndButtonUnderAppCompatTheme() {
        // A non-null support action bar shows the AppCompat theme took effect.
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Heart Rate Sensor", activity.getTitle().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void buttonListensToProximity() {
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Place to chest", text.getText().toString());
        assertTrue(sensors.hasListener(activity, proximity));
        assertFalse(sensors.hasListener(activity, accel));
    }

    @Test
    public void chestContactVibratesThenAwayAsksAgain() {
        activity.findViewById(R.id.fab).performClick();
        send(proximity, 0);
        // The vibrator shadow reports the last vibration's length, 50 ms on contact, against 300
        // ms when a reading finishes.
        assertEquals(50, vibrator.getMilliseconds());
        assertEquals("Detecting pulse...", text.getText().toString());
        send(proximity, 5);
        assertEquals("Place to chest", text.getText().toString());
    }

    @Test
    public void measurementShowsBpmVibratesAndReleasesSensors() {
        placeOnChest();
        assertTrue(sensors.hasListener(activity, accel));
        pulse(10_100);
        // The filters leave 9.2 s of the 75 BPM pulse, holding 11 beats.
        assertEquals("71 BPM", text.getText().toString());
        assertEquals(300, vibrator.getMilliseconds());
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void takenOffTheChestIgnoresSamples() {
        placeOnChest();
        send(proximity, 5);
        // Twelve seconds is longer than the run that produced a reading, so no reading here means
        // samples off the chest are dropped.
        pulse(12_000);
        assertEquals("Place to chest", text.getText().toString());
        assertEquals(50, vibrator.getMilliseconds());
    }

    @Test
    public void closingReleasesSensors() {
        placeOnChest();
        controller.pause().stop().destroy();
        assertFalse(sensors.hasListener(activity));
    }

    @Test
    public void helpersFollowTheirRules() {
        assertEquals(50f, MainActivity.calculateJerk(new float[] {3, 4, 0}, new float[] {0, 0, 0}), 1e-4);
        // 12 beats in 10000 ms gives 12 × 60000 / 10000 = 72.
        assertEquals(72, MainActivity.calcBPM(12, 10000));
        // Each output is the next value minus the current one, one element shorter: 1−0, −1−1,
        // 2−(−1).
        assertEquals(list(1, -2, 3), MainActivity.deriv(list(0, 1, -1, 2)));
        // Only the sign changes 1 to −1 and −2 to 3 count; the trailing zero adds none.
        assertEquals(2, MainActivity.countZeros(list(1, -1, -2, 3, 0)));
        // A window of 3 over 5 values yields 3 averages; fewer values than the window yields none.
        assertEquals(list(2, 3, 4), MainActivity.movingAverage(list(1, 2, 3, 4, 5), 3));
        assertTrue(MainActivity.movingAverage(list(1, 2), 3).isEmpty());
    }

    /**
     * Boxes the values so list equality compares them with the helpers' results element by
     * element.
     */
    static ArrayList<Float> list(float... values) {
        ArrayList<Float> list = new ArrayList<Float>();
        for (float value : values) list.add(value);
        return list;
    }
}
