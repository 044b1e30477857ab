// Stand-in for the DNS-SD library's DNSSDException: the failure of a DNS-SD operation.
package com.apple.dnssd;

/**
 * Thrown when a DNS-SD operation cannot be started.
 */
public class DNSSDException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public DNSSDException(String message) {
        super(message);
    }
}
