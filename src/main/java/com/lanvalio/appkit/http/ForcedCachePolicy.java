/*
 * Holds two lifetimes, in milliseconds, that forced cache entries add to the current time.
 */
package com.lanvalio.appkit.http;

public class ForcedCachePolicy {
    long softExpires;
    long expires;

    public long getSoftExpires() {
        return softExpires;
    }

    public long getExpires() {
        return expires;
    }
}
