// Part of the stand-ins for the base and the follow-me cloud (servers that cannot be had here):
// the TLS set-up and the small HTTP helpers both servers share.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server creation and request/reply helpers.
 */
public final class Http {

    /** Server key store, chained to the CA of the app's raw/ca_evleto; relative to the project root. */
    static final String KEYSTORE = System.getProperty("stubs.keystore", "stubs/certs/server.p12");
    private static final char[] PASSWORD = "basilic".toCharArray();

    private Http() {
    }

    /** An HTTPS server on the address, not yet started, with the stand-in certificate. */
    static HttpsServer create(InetSocketAddress address) throws IOException {
        return create(address, KEYSTORE);
    }

    /** An HTTPS server on the address, not yet started, with the certificate of a PKCS12 key store. */
    public static HttpsServer create(InetSocketAddress address, String keyStoreFile) throws IOException {
        try {
            // The JDK providers are named so that providers installed by a test host do not interfere.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The decoded query parameters of the request (last value wins). */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Sends the reply and ends the exchange; the request body must have been read. */
    static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {@code <tag>text</tag>} with the text escaped; null gives an empty element. */
    static String el(String tag, Object value) {
        String text = value == null ? "" : value.toString()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }
}
