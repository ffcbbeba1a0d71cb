/*
 * Tests ConfigurationService against TestConfigurationServer. It covers loading the configuration
 * and storing it, so that a new service over the same directory reads it back. It also covers
 * keeping the last good configuration and setting an error string resource when a load fails,
 * reporting polling to a single listener, and saving the user's tile order.
 */
package de.galnora.a7nord.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import de.galnora.a7nord.AppTestBase;
import de.galnora.a7nord.R;
import de.galnora.a7nord.TestConfigurationServer;
import de.galnora.a7nord.util.designbycontract.PreconditionViolatedException;
import de.galnora.a7nord.util.time.Duration;
import de.galnora.a7nord.util.time.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigurationServiceTest extends AppTestBase {

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "service");

    private ConfigurationService newService() {
        dir.mkdirs();
        return new ConfigurationService(dir, TestConfigurationServer.CONFIGURATION_URL, Duration.value(5, TimeUnit.MINUTES),
                new BackgroundImageService(new File(dir, "images")), false);
    }

    /**
     * Lists the visible user tile ids in order. If no configuration is loaded, getConfiguration()
     * is null and this throws NullPointerException.
     */
    private static List<String> visibleIds(ConfigurationService service) {
        final List<String> ids = new ArrayList<>();
        for (Tile tile : service.getConfiguration().getVisibleUserTiles()) {
            ids.add(tile.getId());
        }
        return ids;
    }

    @Test
    public void aSuccessfulLoadIsStoredAndReadBackByANewService() {
        final ConfigurationService service = newService();
        assertNull(service.getConfiguration());
        service.tryToUpdateConfigurationFromServer();
        assertEquals(Arrays.asList("30", "10", "20"), visibleIds(service));
        assertFalse(service.hasLastError());
        // The second service has not contacted the server, so its tiles can only come from what
        // the first one stored.
        assertEquals(Arrays.asList("30", "10", "20"), visibleIds(newService()));
    }

    @Test
    public void aFailedStatusAnInvalidBodyOrADroppedConnectionSetsItsErrorAndKeepsThePreviousConfiguration() {
        final ConfigurationService service = newService();
        // The assertSame checks below demand that every failed load returns this very object, not
        // merely an equal one.
        final Configuration loaded = service.tryToUpdateConfigurationFromServer();
        // An HTML body instead of configuration JSON counts as a server problem, just like a
        // failing status.
        server.serve("<html>login</html>");
        assertSame(loaded, service.tryToUpdateConfigurationFromServer());
        assertEquals(R.string.menu_configuration_error_server_problem, service.getLastError());
        server.failWith(503);
        assertSame(loaded, service.tryToUpdateConfigurationFromServer());
        assertTrue(service.hasLastError());
        assertEquals(R.string.menu_configuration_error_server_problem, service.getLastError());
        server.stop();
        assertSame(loaded, service.tryToUpdateConfigurationFromServer());
        assertEquals(R.string.menu_configuration_error_no_network, service.getLastError());
        // A new service also fails here and gets null, even though the directory holds a stored
        // configuration.
        assertNull(newService().loadConfigurationFromServerAndWriteToLocal());
    }

    @Test
    public void pollingStateAndItsCallbacksFollowTheLoadWhileOneListenerIsSet() throws Exception {
        final ConfigurationService service = newService();
        final List<String> calls = new ArrayList<>();
        final ConfigurationService.PollingCallback listener = new ConfigurationService.PollingCallback(new Handler(Looper.getMainLooper())) {
            @Override
            public void pollingStarted() {
                calls.add("started " + service.isPolling());
            }

            @Override
            public void pollingStopped() {
                calls.add("stopped " + service.isPolling());
            }
        };
        service.setPollingListener(listener);
        // Setting a listener while one is already set breaks a precondition, even when it is the
        // same listener.
        try {
            service.setPollingListener(listener);
            fail("a second listener was set");
        } catch (PreconditionViolatedException expected) {
            // only one listener at a time
        }
        server.delayMillis = 500;
        // The load runs on its own thread. The test waits for the first recorded call, joins the
        // thread, and then idles the main looper so that any posted callbacks run before the
        // check.
        final Thread load = new Thread(service::tryToUpdateConfigurationFromServer);
        load.start();
        waitUntil(() -> !calls.isEmpty());
        load.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Each callback recorded isPolling() as it ran: the flag is true when the start is
        // reported and false by the time the stop is reported.
        assertEquals(Arrays.asList("started true", "stopped false"), calls);

        service.tryToUpdateConfigurationFromServer();
        // The load just before ran while the listener was still set, yet after removal and idling
        // no call is added. Removal also frees the slot, so setting the listener again succeeds.
        service.removePollingListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.size());
        service.setPollingListener(listener);
    }

    @Test
    public void theUserConfigurationIsSavedAndReadBack() {
        final ConfigurationService service = newService();
        service.tryToUpdateConfigurationFromServer();
        service.getConfiguration().setUserTileOrderIds(Arrays.asList("20", "30", "10"));
        service.saveUserConfigurationToInternalStorage();
        assertEquals(Arrays.asList("20", "30", "10"), visibleIds(newService()));
    }
}
