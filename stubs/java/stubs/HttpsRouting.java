/*
 * Stand-in for the network in the runs: every https URL the app opens goes to the local
 * StubServer instead, as http://127.0.0.1:<port>/<original host><path and query>. The factory can
 * be set once per JVM, so the port is read from the system property "stubs.port" on each
 * connection, and each run can start its own server.
 */
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRouting {
    public static synchronized void route(StubServer server) {
        System.setProperty("stubs.port", String.valueOf(server.port()));
        if (System.getProperty("stubs.routed") != null) return;
        System.setProperty("stubs.routed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http://127.0.0.1:" + System.getProperty("stubs.port") + "/" + url.getHost() + url.getFile()).openConnection();
            }
        });
    }
}
