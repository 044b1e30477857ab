package harness;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import javax.net.ssl.SSLContext;

/**
 * Readies the JDK's own TLS before Robolectric puts Conscrypt first among the security providers:
 * the JDK's TLS classes read their curve parameters once, from the first provider, and fail with
 * Conscrypt's. The stand-in servers use the JDK's TLS; the app, as on Android, uses Conscrypt.
 */
public class JdkTls extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLContext.getDefault().createSSLEngine();
    }
}
