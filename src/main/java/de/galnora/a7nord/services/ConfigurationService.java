package de.galnora.a7nord.services;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.galnora.a7nord.R;
import de.galnora.a7nord.util.designbycontract.Precondition;
import de.galnora.a7nord.util.file.AtomicWrite;
import de.galnora.a7nord.util.time.Duration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Service for loading the app configuration from an available server or local
 * storage when the server is not available. This loaded configuration is stored
 * locally as file in the internal storage of the app for next app usages
 * without network connection.
 *
 */
public class ConfigurationService {

    private static final String LOG_TAG = ConfigurationService.class.getName();

    private static final String LOCAL_FILE_NAME_SERVER_CONFIG = "server-config.json";
    private static final String LOCAL_FILE_NAME_USER_CONFIG = "user-config.json";

    /**
     * Milliseconds passed to Thread.sleep, i.e. 10 seconds.
     */
    public static final int SIMULATED_LOW_BANDWIDTH_NETWORK_DELAY = 10000;

    private final Duration pollingInterval;
    private final URL serverConfigurationUrl;
    private final BackgroundImageService backgroundImageService;

    private volatile File configurationStorageDir;

    private volatile Configuration currentConfiguration;

    private volatile boolean isPolling;

    /**
     * -1 means no error. Any other value is an Android string resource id.
     */
    private volatile int lastError;

    private PollingCallback pollingCallback;

    /** Simulates the loading of the Configuration with a lowband with. */
    private boolean simulateLowBandwidth;


    /**
     * Creates a configuration service instance.
     *
     * @param configurationStorageDir the local directory where the configuration is stored locally.
     * @param serverConfigurationUrl the URL of the server where the current configuration can be loaded for polling.
     * @param pollingInterval time interval when the server should be polled for a new configuration.
     * @param backgroundImageService the background image service to update all background images, after the configuration has been loaded.
     * @param simulateLowBandwidth if true, a 10s delay is added before reading the configurations.
     */
    public ConfigurationService(File configurationStorageDir, URL serverConfigurationUrl, Duration pollingInterval, BackgroundImageService backgroundImageService, boolean simulateLowBandwidth) {
        Precondition.parameterIsNotNull(configurationStorageDir, "configurationStorageDir");
        Precondition.parameterIsNotNull(serverConfigurationUrl, "serverConfigurationUrl");
        Precondition.parameterIsNotNull(pollingInterval, "pollingInterval");
        Precondition.parameterIsNotNull(backgroundImageService, "backgroundImageService");

        this.configurationStorageDir = configurationStorageDir;
        this.serverConfigurationUrl = serverConfigurationUrl;
        this.pollingInterval = pollingInterval;
        this.backgroundImageService = backgroundImageService;
        this.simulateLowBandwidth = simulateLowBandwidth;

        isPolling = false;
        lastError = -1;
        // Loading from disk here makes a configuration from an earlier run available before the
        // first network load. The result is null when no server file is stored.
        currentConfiguration = loadInitialConfigurationsFromDisk();
    }

    /**
     * Returns true when the local storage location is set. Otherwise, internal
     * storage is not initialized by an activity yet.
     *
     * @return true if the system is initialized, otherwise false
     */
    public boolean isInitialized() {
        // The constructor rejects a null directory, so this holds for every constructed instance.
        return configurationStorageDir != null;
    }

    /**
     * Start polling for
     * the server for a new configuration. In the polling mode,
     * the service uses an automatic, endless periodic AyncTask loader. Each
     * loading result is passed to the loading callback.
     *
     * @param activity activity managing the loader.
     * @param loadingCallback callback method when the configuration has been loaded.
     */
    public void startPollingForServerConfiguration(final Activity activity, final LoadingCallback loadingCallback) {
        Log.i(LOG_TAG, String.format("start polling for server '%s' configuration every %s", serverConfigurationUrl, pollingInterval));

        LoaderManager loaderManager = activity.getLoaderManager();
        // initLoader reuses an existing loader with this id. Since both load methods use id 0, the
        // first one called in an activity decides whether the loader polls.
        int loaderId = 0; // there is only one loader id necessary

        LoaderManager.LoaderCallbacks<Configuration> loaderCallback = new LoaderManager.LoaderCallbacks<Configuration>() {

            @Override
            public Loader<Configuration> onCreateLoader(int id, Bundle args) {
                // The interval is given in milliseconds.
                return new PollingLoader<Configuration>(activity, pollingInterval.getInMillis()) {

                    @Override
                    public Configuration loadInBackground() {
                        return ConfigurationService.this.tryToUpdateConfigurationFromServer();
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Configuration> loader, Configuration data) {
                loadingCallback.loaded(data);
            }

            @Override
            public void onLoaderReset(Loader<Configuration> loader) {
                // Passes null on reset, so every LoadingCallback must accept null.
                loadingCallback.loaded(null);
            }
        };

        Loader<Configuration> loader = loaderManager.initLoader(loaderId, null, loaderCallback);
        // Forces an immediate load even when the loader already existed and had data.
        loader.forceLoad();
    }

    /**
     * Loads the configuration of the server asynchronous with an AsynTask
     * loader.
     *
     * @param activity activity managing the loader.
     * @param loadingCallback callback method when the configuration has been loaded.
     *            The parameter may be null, if a problem occur while loading.
     */
    public void loadConfigurationInBackground(final Activity activity, final LoadingCallback loadingCallback) {
        LoaderManager loaderManager = activity.getLoaderManager();
        int loaderId = 0; // there is only one loader id necessary

        LoaderManager.LoaderCallbacks<Configuration> loaderCallback = new LoaderManager.LoaderCallbacks<Configuration>() {

            @Override
            public Loader<Configuration> onCreateLoader(int id, Bundle args) {
                return new AsyncTaskLoader<Configuration>(activity) {

                    @Override
                    public Configuration loadInBackground() {
                        return ConfigurationService.this.tryToUpdateConfigurationFromServer();
                    }
                };
            }

            @Override
            public void onLoadFinished(Loader<Configuration> loader, Configuration data) {
                loadingCallback.loaded(data);
            }

            @Override
            public void onLoaderReset(Loader<Configuration> loader) {
                loadingCallback.loaded(null);
            }
        };

        Loader<Configuration> loader = loaderManager.initLoader(loaderId, null, loaderCallback);
        loader.forceLoad();
    }

    /**
     * Tries to load the new configuration from the server. If this was
     * successful, the current configuration is updated and the current user
     * tiles are migrated to the new one.
     *
     * @return the old or the new configuration if loading was successful.
     *         When both configuration are null, no configuration is
     *         initially set and the loading failed. The
     *         {@link #hasLastError()} is true and the error code can be
     *         received with {@link #getLastError()}.
     */
    public Configuration tryToUpdateConfigurationFromServer() {
        // Network and file I/O run outside the lock. Only the swap of the configuration is
        // synchronized.
        JsonServerConfiguration serverConfiguration = loadConfigurationFromServerAndWriteToLocal();
        // if loading was successful update
        if (serverConfiguration != null) {
            synchronized (this) {
                // no old Configuration is available
                if (currentConfiguration == null) {
                    // The first network configuration has no user configuration, so the initial
                    // tiles become the user's order.
                    currentConfiguration = new Configuration(serverConfiguration);
                } else {
                    // Configuration update
                    Configuration oldConfiguration = currentConfiguration;
                    currentConfiguration = new Configuration(oldConfiguration, serverConfiguration);
                    // Saved while still holding the lock, so the stored user file matches the
                    // configuration just installed.
                    saveUserConfigurationToInternalStorage();
                }
            }

            // Background images are only updated after a successful server load.
            backgroundImageService.updateBackgroundImages(serverConfiguration.backgrounds);
        }

        // On failure this returns the previous configuration, which is null if none was loaded or
        // stored.
        return currentConfiguration;
    }

    /**
     * Tries to load the configuration from server and stores it locally.
     *
     * @return the new loaded configuration or null if there was a problem.
     */
    JsonServerConfiguration loadConfigurationFromServerAndWriteToLocal() {
        Log.i(LOG_TAG, "start loading configuration from server ...");

        Request request = new Request.Builder().url(serverConfigurationUrl).build();

        JsonServerConfiguration result = null;

        try {
            OkHttpClient client = new OkHttpClient();
            // Only the read timeout is set; connecting uses the client's default.
            client.setReadTimeout(10, TimeUnit.SECONDS);

            // Set inside the try block so the finally block always clears it, also on IOException
            // or an interrupted sleep.
            startPollingState();

            if (simulateLowBandwidth) {
                try {
                    Thread.sleep(SIMULATED_LOW_BANDWIDTH_NETWORK_DELAY);
                } catch (InterruptedException ex) {
                    // The interruption surfaces as an unchecked exception on the loader thread,
                    // and the polling state is still stopped.
                    throw new RuntimeException(ex);
                }
            }


            Response response = client.newCall(request).execute();
            // read the response content as string immediately.
            String jsonServerConfiguration = response.body().string();

            if (response.isSuccessful()) {
                Log.i(LOG_TAG, "... configuration loaded successfully from server");
                // Parsing comes before writing, so a body that Gson rejects is never stored
                // locally.
                result = parseServerConfiguration(jsonServerConfiguration);

                // when loading was successful, write the same file locally
                File serverConfigFile = new File(configurationStorageDir, LOCAL_FILE_NAME_SERVER_CONFIG);
                AtomicWrite.overwriteAtomic(serverConfigFile, jsonServerConfiguration);
            }

            // set last error
            if (response.isSuccessful()) {
                lastError = -1;
            } else {
                // For a non-success response the result stays null.
                lastError = R.string.menu_configuration_error_server_problem;
            }

        } catch (IOException ex) {
            Log.e(LOG_TAG, "Error loading configuration from server.", ex);
            lastError = R.string.menu_configuration_error_no_network;
            return null;
        } catch (JsonParseException ex) {
            Log.e(LOG_TAG, "Invalid configuration from server.", ex);
            lastError = R.string.menu_configuration_error_server_problem;
            return null;
        } finally {
            stopPollingState();
        }

        return result;
    }

    /**
     * Sets the callback method which is calling during the polling.
     * This method can only be set, if no previous method has been set without calling
     * {@link #removePollingListener()}.
     * @param pollingCallback the polling callback method to inform, when the polling starts and stops.
     */
    public synchronized void setPollingListener(PollingCallback pollingCallback) {
        Precondition.parameterIsNotNull(pollingCallback, "pollingCallback");
        // Only one listener at a time: a second set without removePollingListener() fails this
        // precondition.
        Precondition.objectStateIsTrue(this.pollingCallback == null, "no polling listener is set yet");

        this.pollingCallback = pollingCallback;
    }

    /**
     * Removes the current set polling listener or does nothing if non is set.
     */
    public synchronized void removePollingListener() {
        this.pollingCallback = null;
    }

    /**
     * Sets the flag to isPolling = true and calls the polling callback
     * (calls pollingStarted())
     */
    private void startPollingState() {
        isPolling = true;
        // Each read takes the field once, as another thread may remove the listener between two
        // reads.
        final PollingCallback callback = pollingCallback;
        if (callback != null) {
            // The callbacks run later on the listener's handler thread, not at the moment
            // isPolling changes.
            callback.getCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been removed before this runs.
                    final PollingCallback currentCallback = pollingCallback;
                    if (currentCallback != null) {
                        currentCallback.pollingStarted();
                    }
                }
            });
        }
    }

    /**
     * Sets the flag to isPolling = false and calls the polling callback
     * (calls pollingStopped())
     */
    private void stopPollingState() {
        isPolling = false;
        // Each read takes the field once, as another thread may remove the listener between two
        // reads.
        final PollingCallback callback = pollingCallback;
        if (callback != null) {
            callback.getCallbackHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been removed before this runs.
                    final PollingCallback currentCallback = pollingCallback;
                    if (currentCallback != null) {
                        currentCallback.pollingStopped();
                    }
                }
            });
        }
    }

    /**
     * @return true while the service is polling for a new configuration, as
     *         long as this method returns false no new configuration is loaded.
     */
    public boolean isPolling() {
        return isPolling;
    }

    /**
     * @return true if while loading the configuration from server a problem
     *         occurs, otherwise false.
     */
    public boolean hasLastError() {
        // Resource ids are non-negative, and -1 marks that there is no error.
        return lastError >= 0;
    }

    /**
     * Returns the resource identifier of the last error which occurs while
     * loading, or -1 - if there is no last error. The error code can be
     * converted to a string with
     * <code>context.getResources().getString()</code>.
     *
     * @return the resource identifier of the last error which occurs while
     *         loading, or -1 - if there is no last error
     */
    public int getLastError() {
        return lastError;
    }


    public Configuration loadInitialConfigurationsFromDisk() {
        Precondition.objectStateIsTrue(isInitialized(), "configuration service is initialized");

        String jsonServerConfiguration = loadFromInternalStorage(new File(configurationStorageDir, LOCAL_FILE_NAME_SERVER_CONFIG));
        String jsonUserConfiguration = loadFromInternalStorage(new File(configurationStorageDir, LOCAL_FILE_NAME_USER_CONFIG));

        JsonServerConfiguration serverConfig = null;
        if (jsonServerConfiguration != null) {
            serverConfig = parseServerConfiguration(jsonServerConfiguration);
        }

        JsonUserConfiguration userConfig = null;
        if (jsonUserConfiguration != null) {
            userConfig = parseUserConfiguration(jsonUserConfiguration);
        }

        Configuration configuration = null;

        // Without a stored server file no configuration is built, and a user file alone is
        // ignored.
        if (serverConfig != null) {
            configuration = new Configuration(serverConfig, userConfig);
        }

        return configuration;
    }


    public synchronized void saveUserConfigurationToInternalStorage() {
        // Requires a current configuration. The update path only calls this after one has been
        // set.
        String jsonUserConfiguration = serializeToJson(currentConfiguration.getUserConfiguration());
        AtomicWrite.overwriteAtomic(new File(configurationStorageDir, LOCAL_FILE_NAME_USER_CONFIG), jsonUserConfiguration);
    }

    JsonServerConfiguration parseServerConfiguration(String jsonConfiguration) {
        // Tiles go through TileDeserializer; the user configuration uses plain Gson.
        Gson gson = new GsonBuilder().registerTypeAdapter(Tile.class, new TileDeserializer()).create();

        return gson.fromJson(jsonConfiguration, JsonServerConfiguration.class);
    }

    JsonUserConfiguration parseUserConfiguration(String jsonConfiguration) {
        Gson gson = new Gson();
        return gson.fromJson(jsonConfiguration, JsonUserConfiguration.class);
    }

    /**
     * Serializes the given user configuration as json.
     *
     * @param userConfiguration the user configuration which should be serialized.
     * @return the json configuration string.
     */
    String serializeToJson(JsonUserConfiguration userConfiguration) {
        Precondition.parameterIsNotNull(userConfiguration, "userConfiguration");
        Gson gson = new Gson();
        return gson.toJson(userConfiguration, JsonUserConfiguration.class);
    }

    /**
     * Returns null when the file cannot be read, including when it does not exist.
     */
    private String loadFromInternalStorage(File file) {
        Precondition.parameterIsNotNull(file, "file");

        String content = null;

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            StringBuilder sb = new StringBuilder();
            // Line breaks are dropped. Valid JSON never needs whitespace between tokens, so it
            // stays valid.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
            Log.i(LOG_TAG, "configuration successfully loaded from internal storage " + file.getAbsolutePath());
        } catch (IOException ex) {
            Log.w(LOG_TAG, "could not load configuration file from internal storage: " + file.getAbsolutePath() + " | " + ex.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "problem closing file after loading configuration file from internal storage | " + ex.getMessage(), ex);
                }
            }
        }

        return content;
    }

    /**
     * Returns the current configuration of this service.
     *
     * @return the current fully initialized configuration. Note that
     *             the configuration can be null when it is not loaded yet.
     */
    public synchronized Configuration getConfiguration() {
        return currentConfiguration;
    }

    /**
     * Callback method which is calling by the configuration service during
     * polling the server for a new configuration. The service calls the
     * {@link #pollingStarted()}, when the polling between the server and the
     * app starts, and the {@link #pollingStopped()}, when polling stops.
     * The polling ends, even when the configuration is not updated.
     * The polling is started regardless the number of polling listeners.
     *
     */
    public abstract static class PollingCallback {

        /**
         * Both polling callbacks are posted to this handler.
         */
        private Handler handler;

        /**
         * Creates the configuration service PollingCallback.
         * @param handler the handler for calling the polling methods.
         */
        public PollingCallback(Handler handler) {
            Precondition.parameterIsNotNull(handler, "handler");
            this.handler = handler;
        }

        /** @return the handler with which the callback methods will be called. */
        public Handler getCallbackHandler() {
            return handler;
        }

        /** Called, when the polling starts. */
        public abstract void pollingStarted();

        /** Called, when the polling stops. */
        public abstract void pollingStopped();
    }

    /**
     * Listener method of this configurations service. The service uses an loader
     * to load the configuration from the server in the background. When this
     * loading  has been finished the listener is called.
     *
     */
    public interface LoadingCallback {

        /**
         * Callback method which is called when the configuration service has
         * finished loading the configuration.
         *
         * @param c the loaded configuration. Note that the parameter of this method is null if
         *            while the configuration loading to server problems occur or
         *            when local configuration loading fails.
         */
        void loaded(Configuration c);

    }

}
