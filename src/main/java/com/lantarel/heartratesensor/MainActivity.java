/*
 * Estimates heart rate from phone motion. A button press starts proximity sensing; when proximity
 * reads zero, the activity waits one second, clears its buffers and starts the accelerometer. Each
 * accelerometer event records a timestamp and, after the first, the scaled change from the
 * previous sample. Once ten seconds have passed, the changes are smoothed, their peaks are counted
 * and converted to beats per minute, and the listeners are removed.
 */
package com.lantarel.heartratesensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SensorEventListener {

    Sensor accel, proximity;
    SensorManager sm;
    float[] previous;
    Handler h;
    SensorEventListener sensorEventListener;
    TextView tv;
    Vibrator v;
    ArrayList<Float> readings;
    ArrayList<Long> timeReadings;
    boolean onChest;

    /**
     * Ten times the Euclidean distance between the first three components; for example, (1,2,2)
     * against (0,0,0) gives 10*3 = 30.
     */
    public static float calculateJerk(float[] values1, float[] values2){
        return 10*(float)Math.sqrt(Math.pow(values1[0]-values2[0],2)+Math.pow(values1[1]-values2[1],2)+Math.pow(values1[2]-values2[2],2));
    }

    /**
     * First difference: the output is one element shorter than the input, and empty for input of
     * size 0 or 1.
     */
    public static ArrayList<Float> deriv(ArrayList<Float> inputs){
        ArrayList<Float> d = new ArrayList<Float>();
        for (int i = 1; i < inputs.size(); i++) {
            d.add(inputs.get(i)-inputs.get(i-1));
        }
        return d;
    }

    /**
     * Counts steps from non-negative to non-positive, which in a derivative mark local maxima; for
     * example, [1,-1,2,0] counts at i=1 and i=3, giving 2.
     */
    public static int countZeros(ArrayList<Float> inputs){
        int count = 0;
        for (int i = 1; i < inputs.size(); i++) {
            if(inputs.get(i-1)>=0 && inputs.get(i)<=0){
                count++;//this might cause problems if the first reading is 0 and the rest are lower
            }
        }
        return count;
    }

    /**
     * Peaks per second times 60, with elapsedTime in milliseconds; 12 peaks over 10000 ms gives
     * 1.2*60 = 72.
     */
    public static int calcBPM(int zeros, long elapsedTime){
        return (int) ((zeros/((double)elapsedTime/1000))*60);
    }

    /**
     * Centred window with half-width (points-1)/2, so points=11 drops 5 values at each end and
     * returns size-10 values, or none when size is 10 or less.
     */
    public static ArrayList<Float> movingAverage(ArrayList<Float> inputs, int points){
        ArrayList<Float> ma = new ArrayList<Float>();
        for (int i = (points-1)/2; i < inputs.size()-(points-1)/2; i++) {
            float total = 0;
            for (int j = -(points-1)/2; j <= (points-1)/2; j++) {
                total+= inputs.get(i + j);
            }
            ma.add(total/points);
        }
        return ma;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        h = new Handler();
        tv = findViewById(R.id.heartrate);
        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        readings = new ArrayList<Float>();
        timeReadings = new ArrayList<Long>();
        sensorEventListener = this;
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv.setText("Place to chest");
                // Keeps accelerometer events ignored until the proximity sensor reports contact
                // again.
                onChest=false;
                sm.registerListener(sensorEventListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if(sensorEvent.sensor.equals(accel)&&onChest){
            timeReadings.add(System.currentTimeMillis());
            // 10e3 is 10000 ms, measured from the first timestamp after the reset.
            if (System.currentTimeMillis()-timeReadings.get(0)>=10e3) {
                // The time span skips 20 timestamps at each end, matching the 4 passes of 5 values
                // each that the moving averages trim.
                int bpm = calcBPM(
                        countZeros(
                                deriv(
                                        movingAverage(
                                                movingAverage(
                                                        movingAverage(
                                                                movingAverage(readings, 11)
                                                                , 11)
                                                        , 11)
                                                , 11))),
                        timeReadings.get(timeReadings.size() - 21) - timeReadings.get(20));
                tv.setText(bpm + " BPM");
                v.vibrate(300);
                // Unregistering the listener without naming a sensor stops both the proximity and
                // accelerometer updates.
                sm.unregisterListener(this);
            }

            if (previous != null) {
                readings.add(calculateJerk(sensorEvent.values, previous));

            }
            // Copied because the framework may reuse the event's values array.
            previous = sensorEvent.values.clone();
        }
        else if (sensorEvent.sensor.equals(proximity)){
            // A reading of zero is treated as the phone resting against the chest.
            onChest = sensorEvent.values[0]==0;
            if (onChest){
                v.vibrate(50);
                tv.setText("Detecting pulse...");
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readings.clear();
                        timeReadings.clear();
                        previous=null;
                        sm.registerListener(sensorEventListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                },1000);
            }
            else {
                tv.setText("Place to chest");
            }

        }
    }


    @Override
    protected void onDestroy() {
        sm.unregisterListener(this);
        // Drops a pending delayed start so the accelerometer isn't registered after destruction.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
