/*
 * Runs a small JDK HTTP server on localhost for tests, at the port of the configuration URL read
 * from a7nord.properties on the class path. One handler serves every path. The configuration path
 * is counted, held back by delayMillis, then answered with the current configuration and status. A
 * file below stubs/server gets its bytes with 200, and anything else gets an empty 404. Tests
 * change the answers between requests through serve, failWith and delayMillis; the volatile fields
 * make those changes visible to the handler thread. Tests must call stop to free the port.
 */
package de.galnora.a7nord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The configuration server of a test, on the address that a7nord.properties names: it answers the
 * configuration path with the configuration and status the test sets, and any other path with the
 * file of that name under stubs/server.
 */
public final class TestConfigurationServer {

    /**
     * Order matters: PROPERTIES must be initialised before CONFIGURATION_URL, which reads it.
     */
    public static final Properties PROPERTIES = properties();
    public static final URL CONFIGURATION_URL = configurationUrl();
    /** the server's address, the stand-in images of stubs/server lie below it */
    public static final String ADDRESS = "http://localhost:" + CONFIGURATION_URL.getPort();

    /**
     * Counts configuration requests only, so tests can check how often the app polled.
     */
    public final AtomicInteger configurationRequests = new AtomicInteger();
    /** how long the configuration's answer is held back */
    public volatile long delayMillis;
    private final HttpServer server;
    private volatile String configuration = "{}";
    private volatile int status = 200;

    public TestConfigurationServer() throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", CONFIGURATION_URL.getPort()), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String path = exchange.getRequestURI().getPath();
                // The answer for a path that is neither the configuration nor a stub file: an
                // empty body with 404.
                byte[] body = new byte[0];
                int code = 404;
                if (path.equals(CONFIGURATION_URL.getPath())) {
                    configurationRequests.incrementAndGet();
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        // An interrupt while the answer is held back surfaces as an IOException
                        // from the handler.
                        throw new IOException(e);
                    }
                    body = configuration.getBytes(StandardCharsets.UTF_8);
                    code = status;
                } else if (new File("stubs/server", path).isFile()) {
                    body = Files.readAllBytes(new File("stubs/server", path).toPath());
                    code = 200;
                }
                // A length of 0, as for the empty 404, makes the server use chunked encoding, and
                // closing the stream then ends the body.
                exchange.sendResponseHeaders(code, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Serves the given configuration, written with ' for ", with status 200.
     */
    public void serve(String configuration) {
        // For example, {'a':1} becomes {"a":1}. Serving also resets any status set by failWith.
        this.configuration = configuration.replace('\'', '"');
        this.status = 200;
    }

    public void failWith(int status) {
        this.status = status;
    }

    public void stop() {
        // A delay of 0 stops the server at once, without waiting for running exchanges.
        server.stop(0);
    }

    private static Properties properties() {
        final Properties properties = new Properties();
        try (InputStream in = TestConfigurationServer.class.getClassLoader().getResourceAsStream("a7nord.properties")) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static URL configurationUrl() {
        try {
            return new URL(PROPERTIES.getProperty("configurationservice.polling.url"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
