/*
 * Turns accelerometer samples into shake start and stop events for a Callback. Each sample is
 * strong or weak against FORCE_THRESHOLD. Strong samples open a potential shake, and once more
 * than 500 ms have passed since its first strong sample they confirm it and fire shakingStarted. A
 * weak sample more than 100 ms after the latest strong one ends the shake and fires shakingStopped
 * if it was confirmed. Strong samples are then ignored for 2000 ms.
 */
package de.galnora.a7nord.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

@SuppressWarnings({"FieldCanBeLocal", "BooleanMethodIsAlwaysInverted"})
public class ShakeGesture {

    // compared against the squared magnitude of the acceleration
    private static double FORCE_THRESHOLD = 200d;

    private static long MAX_TIME_BETWEEN_FORCES = 100L;

    private static long MIN_TIME_SHAKING_IN_MS = 500;
    private static long MIN_TIME_BETWEEN_SHAKES_IN_MS = 2000;

    private SensorManager sensorManager = null;

    // Uptime stamps in ms. lastShakeEndedTime starts at 0, so before any shake only the first 2000
    // ms of uptime count as cooling down.
    private long firstHighForceTime = 0;
    private long lastShakingHighForceTime = 0;
    private boolean isPotentialShaking = false;
    private boolean isShakingConfirmed = false;
    private long lastShakeEndedTime = 0;
    private boolean isCallbackArmed = false;
    private Callback callback = null;

    public interface Callback {
        void shakingStarted();

        void shakingStopped();
    }

    public ShakeGesture(Context context, Callback callback) {
        this.callback = callback;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Listening begins at construction, so no separate start() call is needed.
        start();
    }

    // Tracking state is kept here: a shake still running when stopped is ended, firing
    // shakingStopped, by the first weak sample after start().
    public void stop() {
        sensorManager.unregisterListener(listener);
        isCallbackArmed = false;
    }

    public void start() {
        sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        isCallbackArmed = true;
    }

    private final SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Squared magnitude with no square root, so the threshold of 200 means a magnitude
                // above about 14.1 in the sensor's m/s² units.
                final double gForce = (double) (event.values[0] * event.values[0]) + event.values[1] * event.values[1] + event.values[2] * event.values[2];
                if (FORCE_THRESHOLD < gForce) {
                    higherForceThanThreshold();
                } else {
                    lowerForceThanThreshold();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private void higherForceThanThreshold() {
        final long currentTime = SystemClock.uptimeMillis();
        if (!isCoolingDown(currentTime)) {
            if (!isPotentialShaking) {
                firstHighForceTime = currentTime;
                isPotentialShaking = true;
            }
            lastShakingHighForceTime = currentTime;
            // Example: with strong samples from t=1000, the first one after t=1500 confirms the
            // shake. If the last strong one is at 1800, a weak one at 1901 ends the shake, and
            // strong ones before 3901 are ignored.
            if (isStillOneShake(currentTime) && !isShakingConfirmed) {
                isShakingConfirmed = true;
                if (callback != null && isCallbackArmed) {
                    // Fires once per shake, on the sample that confirms it.
                    callback.shakingStarted();
                }
            }
        }
    }

    private void lowerForceThanThreshold() {
        final long currentTime = SystemClock.uptimeMillis();
        if (isPotentialShaking && isShakingTimedOut(currentTime)) {
            isPotentialShaking = false;
            // Set even when the potential shake was never confirmed, so a short jolt also starts
            // the cooldown.
            lastShakeEndedTime = currentTime;
            if (isShakingConfirmed) {
                isShakingConfirmed = false;
                if (callback != null && isCallbackArmed) {
                    callback.shakingStopped();
                }
            }
        }
    }

    private boolean isStillOneShake(long currentTime) {
        return MIN_TIME_SHAKING_IN_MS < (currentTime - firstHighForceTime);
    }

    private boolean isShakingTimedOut(long currentTime) {
        return MAX_TIME_BETWEEN_FORCES < (currentTime - lastShakingHighForceTime);
    }

    private boolean isCoolingDown(long currentTime) {
        return MIN_TIME_BETWEEN_SHAKES_IN_MS > (currentTime - lastShakeEndedTime);
    }
}
