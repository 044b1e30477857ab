// Stand-in for the DNS-SD library's DNSSDService: a running browse, resolve or query on the
// in-process registry (com.github.druk.rxdnssd.ServiceRegistry).
package com.apple.dnssd;

/**
 * A running DNS-SD operation.
 */
public interface DNSSDService {

    /** Stops the operation; no more results are delivered. */
    void stop();
}
