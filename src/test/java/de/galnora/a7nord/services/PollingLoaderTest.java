/*
 * Checks that PollingLoader with a 60000 ms interval loads once after startLoading. It loads again
 * only when the main looper's clock has advanced the full interval.
 */
package de.galnora.a7nord.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.galnora.a7nord.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

public class PollingLoaderTest extends AppTestBase {

    @Test
    public void theNextLoadFollowsAfterTheInterval() throws Exception {
        final AtomicInteger loads = new AtomicInteger();
        final PollingLoader<Integer> loader = new PollingLoader<Integer>(RuntimeEnvironment.getApplication(), 60000) {
            @Override
            public Integer loadInBackground() {
                return loads.incrementAndGet();
            }
        };
        loader.startLoading();
        waitUntil(() -> loads.get() == 1);
        // The short real sleep gives a background load that started too early time to show up
        // before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        Thread.sleep(100);
        assertEquals(1, loads.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> loads.get() == 2);
    }
}
