// Stand-in for rxdnssd's RxDnssd interface: DNS-SD browse, resolve and record queries as RxJava 1
// observables, answered from the in-process ServiceRegistry.
package com.github.druk.rxdnssd;

import rx.Observable;

/**
 * DNS-SD operations as observables.
 */
public interface RxDnssd {

    /**
     * Emits the services of a type in a domain: those present now and those that appear later.
     *
     * @param regType service type, e.g. "_http._tcp"
     * @param domain domain, e.g. "local."
     */
    Observable<BonjourService> browse(String regType, String domain);

    /** Fills in the port of each browsed service. */
    Observable.Transformer<BonjourService, BonjourService> resolve();

    /** Fills in the IPv4 address (A record) of each resolved service. */
    Observable.Transformer<BonjourService, BonjourService> queryRecords();
}
