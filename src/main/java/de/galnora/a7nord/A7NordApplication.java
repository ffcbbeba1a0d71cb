/*
 * Builds the app-wide services once per process from a bundled properties resource and hands them
 * to activities as they are created. onCreate reads the polling interval, the configuration URL,
 * the bandwidth flag and the two custom protocol strings. It then creates one
 * BackgroundImageService and passes it into the ConfigurationService, so both work on the same
 * image service under the app's files directory. A lifecycle callback injects these same instances
 * into StartActivity and ConfigurationActivity, and for any activity implementing
 * InitializedExternally it runs that activity's check right after the setters.
 */
package de.galnora.a7nord;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import de.galnora.a7nord.activities.ConfigurationActivity;
import de.galnora.a7nord.activities.StartActivity;
import de.galnora.a7nord.services.BackgroundImageService;
import de.galnora.a7nord.services.ConfigurationService;
import de.galnora.a7nord.util.dependencyinjection.ActivityLifecycleAdapter;
import de.galnora.a7nord.util.time.Duration;
import de.galnora.a7nord.util.time.TimeUnit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public class A7NordApplication extends Application {

    private static final String LOG_TAG = A7NordApplication.class.getName();

    /**
     * Created once in onCreate; the same instance is handed to every StartActivity and
     * ConfigurationActivity that gets created.
     */
    private ConfigurationService configurationService;
    private BackgroundImageService backgroundImageService;
    /**
     * Kept as fields so the lifecycle callback can pass them to each StartActivity created later;
     * either is null if its key is absent from the properties.
     */
    private String customTileProtocolBaustellenSh;
    private String customTileProtocolBaustellenShMarketUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "loading properties");
        Properties properties = loadProperties("a7nord.properties");
        Log.i(LOG_TAG, "##############################################################################");
        Log.i(LOG_TAG, "################## Version: release ###################################");
        Log.i(LOG_TAG, "##############################################################################");
        final TimeUnit timeUnit = TimeUnit.value(properties.getProperty("configurationservice.polling.interval.unit"));
        // parseInt throws NumberFormatException for a missing or non-numeric value, which aborts
        // application start.
        final Duration pollingInterval = Duration.value(Integer.parseInt(properties.getProperty("configurationservice.polling.interval.value")), timeUnit);
        final URL configurationServiceUrl = getUrlProperty(properties, "configurationservice.polling.url");
        // parseBoolean yields true only for "true" in any letter case, so an absent key means
        // false.
        final boolean simulateLowBandwidth = Boolean.parseBoolean(properties.getProperty("configurationservice.simulateLowBandwidth"));
        customTileProtocolBaustellenSh = properties.getProperty("custom.tile.protocol.baustellesh");
        customTileProtocolBaustellenShMarketUrl = properties.getProperty("custom.tile.protocol.baustellensh.marketurl");

        Log.i(LOG_TAG, "initializing services");
        // Created first because the ConfigurationService constructor takes it.
        backgroundImageService = new BackgroundImageService(new File(getFilesDir(), "background-images/"));
        configurationService = new ConfigurationService(getFilesDir(), configurationServiceUrl, pollingInterval, backgroundImageService, simulateLowBandwidth);

        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof StartActivity) {
                    StartActivity startActivity = (StartActivity) activity;
                    startActivity.setConfigurationService(configurationService);
                    startActivity.setBackgroundImageService(backgroundImageService);
                    startActivity.setCustomProtocol(customTileProtocolBaustellenSh, customTileProtocolBaustellenShMarketUrl);
                }
                if (activity instanceof ConfigurationActivity) {
                    ConfigurationActivity configurationActivity = (ConfigurationActivity) activity;
                    configurationActivity.setConfigurationService(configurationService);
                }
                // Comes after the injections above so the check sees the setters already called;
                // an implementing activity not matched above gets no services before its check
                // runs.
                if (activity instanceof InitializedExternally) {
                    InitializedExternally initializedExternally = (InitializedExternally) activity;
                    initializedExternally.checkProperInitialization();
                }
            }
        });
    }

    /**
     * Wraps the checked MalformedURLException in a RuntimeException, so a bad URL stops onCreate.
     */
    private URL getUrlProperty(Properties properties, String key) {
        try {
            return new URL(properties.getProperty(key));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from the class-loader classpath, not from Android assets; try-with-resources closes
     * the stream, and an IOException is rethrown unchecked.
     */
    private Properties loadProperties(String resourceName) {
        Properties properties = new Properties();
        try (InputStream resourceAsStream = A7NordApplication.class.getClassLoader().getResourceAsStream(resourceName)) {
            properties.load(resourceAsStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return properties;
    }
}
