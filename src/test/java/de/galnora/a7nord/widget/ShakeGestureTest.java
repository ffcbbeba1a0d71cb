/*
 * Feeds ShakeGesture x-axis accelerometer events through Robolectric's sensor manager and clock,
 * and records when its callback reports shaking started and stopped. The test covers the
 * threshold, the minimum length of high force, the calm that ends a shake, the pause after a
 * shake, and stop().
 */
package de.galnora.a7nord.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeGestureTest {

    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final List<String> calls = new ArrayList<>();

    private void force(float x, long afterMillis) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0, 0}).build());
    }

    @Test
    public void aShakeIsHighForceForOverHalfASecondEndedByCalmThenCoolsDown() {
        final ShakeGesture gesture = new ShakeGesture(RuntimeEnvironment.getApplication(), new ShakeGesture.Callback() {
            @Override
            public void shakingStarted() {
                calls.add("started");
            }

            @Override
            public void shakingStopped() {
                calls.add("stopped");
            }
        });
        force(0, 3000);
        force(14.142f, 0);   // a force of 199.99, under the threshold
        // With y and z at 0, the force is x squared: 15 gives 225, which is over the threshold.
        // This event begins the high-force run.
        force(15, 100);
        force(15, 500);
        assertEquals(0, calls.size());
        force(15, 1);
        force(15, 50);
        // The start is reported only once high force has lasted more than 500 ms.
        assertEquals("[started]", calls.toString());
        force(0, 100);
        assertEquals("[started]", calls.toString());
        // Calm has to last more than 100 ms after the last high event: 100 ms is not enough, and
        // 101 ms ends the shake.
        force(0, 1);
        assertEquals("[started, stopped]", calls.toString());

        force(15, 1000);
        force(15, 600);
        force(0, 200);
        // A run that starts 1000 ms after the stop is ignored, even though it lasts 600 ms.
        assertEquals(2, calls.size());
        force(15, 300);
        force(15, 501);
        force(0, 101);
        // A run that starts 2100 ms after the stop is reported again, with the same 501 ms and 101
        // ms limits.
        assertEquals("[started, stopped, started, stopped]", calls.toString());

        gesture.stop();
        force(15, 3000);
        force(15, 501);
        assertEquals(4, calls.size());
    }
}
