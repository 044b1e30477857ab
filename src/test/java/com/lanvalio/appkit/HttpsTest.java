/*
 * Checks appkit's network code against local HTTPS servers started on ephemeral loopback ports.
 * The trust test serves the same "pong" handler from two servers with different key stores and
 * reads each through the app's shared Volley queue. The feedback test turns on file logging so a
 * log file exists, then captures the body of the upload request and looks for its multipart parts.
 * Both tests use Host.waitFor so that the main looper runs while the network threads work.
 */
package com.lanvalio.appkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import harness.Host;
import stubs.Http;
import com.lanvalio.appkit.http.HttpRequestManager;

/**
 * appkit's network services: HTTPS through the app's trust store, feedback upload.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void httpsTrustsOnlyTheAppCa() throws Exception {
        HttpServer trusted = server("stubs/certs/server.p12");
        HttpServer untrusted = server("src/test/resources/untrusted.p12");
        for (HttpServer server : new HttpServer[]{trusted, untrusted}) {
            server.createContext("/", exchange -> {
                byte[] body = "pong".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        try {
            // The server using the stubs' key store must succeed, while the one using an unrelated
            // key store must fail its TLS handshake, which Volley reports as an error.
            assertEquals("pong", get(trusted));
            assertTrue(get(untrusted) instanceof VolleyError);
        } finally {
            trusted.stop(0);
            untrusted.stop(0);
        }
    }

    @Test
    public void feedbackUploadsZippedLogsAndDescription() throws Exception {
        GenericSettingsManager.getInstance(mContext).getSettings().setFLogging(true);
        Log.i("AppkitTest", "a line to report");
        // Waits for the jlog file, since the feedback upload zips the log directory and needs a
        // log to report.
        Host.waitFor(() -> new File(GenericSettingsManager.LOGDIR, "jlog").exists());
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer server = server("stubs/certs/server.p12");
        server.createContext("/logs-report/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            // ISO-8859-1 maps every byte to one char, so the binary zip part decodes without loss
            // and the text markers stay searchable.
            received.set(body.toString(StandardCharsets.ISO_8859_1.name()));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The captured body is only checked once the handler has set it, and the server is
            // stopped even if the wait times out.
            Debug.getInstance(mContext).sendFeedback(url(server) + "/logs-report/", "Bug", "ada@example.org",
                    "ada@example.org", "[Feedback]", "It rings twice", false);
            Host.waitFor(() -> received.get() != null);
        } finally {
            server.stop(0);
        }
        assertTrue(received.get().contains("name=\"logfile\"; filename=\"logs.zip\""));
        assertTrue(received.get().contains("name=\"feedback\""));
        assertTrue(received.get().contains("It rings twice"));
    }

    private Object get(HttpServer server) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        HttpRequestManager.getInstance(mContext).getRequestQueue().add(new StringRequest(Request.Method.GET, url(server) + "/ping",
                result::set, result::set));
        Host.waitFor(() -> result.get() != null);
        return result.get();
    }

    private static HttpServer server(String keyStore) throws Exception {
        // Port 0 lets the OS choose a free port, and url() reads back the port it chose.
        return Http.create(new InetSocketAddress("127.0.0.1", 0), keyStore);
    }

    private static String url(HttpServer server) {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
