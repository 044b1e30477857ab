// Stand-in for the embedded mDNSResponder's DNSSDEmbedded: there is no native daemon, discovery runs
// on the in-process registry (com.github.druk.rxdnssd.ServiceRegistry), so Loop() only waits for Exit().
package com.apple.dnssd;

/**
 * Start and stop of the embedded DNS-SD daemon.
 */
public class DNSSDEmbedded {

    private static final Object sLock = new Object();
    private static boolean sExit = false;

    private DNSSDEmbedded() {
    }

    /** Initialises the daemon; always succeeds. Returns 0. */
    public static int Init() {
        return 0;
    }

    /**
     * Blocks until Exit() is called (or returns at once if Exit() came first). Returns 0.
     */
    public static int Loop() {
        synchronized (sLock) {
            while (!sExit) {
                try {
                    sLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
            sExit = false;
        }
        return 0;
    }

    /** Makes Loop() return. */
    public static void Exit() {
        synchronized (sLock) {
            sExit = true;
            sLock.notifyAll();
        }
    }
}
