// Stand-in for multicast DNS on the network (which does not work on this machine's loopback): an
// in-process registry of DNS-SD services. A device stand-in registers its service here; RxDnssdCommon
// browses, resolves and queries it.
package com.github.druk.rxdnssd;

import com.apple.dnssd.DNSSDService;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;

/**
 * The services currently advertised, by instance name.
 */
public final class ServiceRegistry {

    private static final Map<String, BonjourService> sServices = new LinkedHashMap<>();
    private static final List<Browser> sBrowsers = new ArrayList<>();

    private ServiceRegistry() {
    }

    /**
     * Advertises a service (replacing one of the same name) and tells the running browses of its
     * type and domain.
     *
     * @param serviceName instance name
     * @param regType service type, e.g. "_http._tcp"
     * @param domain domain, e.g. "local."
     * @param address its IPv4 address
     * @param port its port
     */
    public static synchronized void register(String serviceName, String regType, String domain,
                                             Inet4Address address, int port) {
        BonjourService service = new BonjourService(serviceName, regType, domain, address, port);
        sServices.put(serviceName, service);
        for (Browser browser : new ArrayList<>(sBrowsers)) {
            browser.found(service);
        }
    }

    /**
     * Withdraws a service; later resolves and queries of it find nothing.
     *
     * @param serviceName instance name
     */
    public static synchronized void unregister(String serviceName) {
        sServices.remove(serviceName);
    }

    /** Emits the matching services now present, then those registered until stopped. */
    static synchronized DNSSDService browse(String regType, String domain,
                                            Subscriber<? super BonjourService> subscriber) {
        Browser browser = new Browser(regType, domain, subscriber);
        for (BonjourService service : sServices.values()) {
            browser.found(service);
        }
        sBrowsers.add(browser);
        return browser;
    }

    /** Emits the named service with its port (and address if asked) when registered, then completes. */
    static synchronized DNSSDService lookUp(String serviceName, boolean withAddress,
                                            Subscriber<? super BonjourService> subscriber) {
        BonjourService s = sServices.get(serviceName);
        if (s != null && !subscriber.isUnsubscribed()) {
            subscriber.onNext(new BonjourService(s.getServiceName(), s.getRegType(), s.getDomain(),
                    withAddress ? s.getInet4Address() : null, s.getPort()));
        }
        subscriber.onCompleted();
        return () -> { };
    }

    /** Service type and domain compared without case or trailing dot. */
    private static String key(String regType, String domain) {
        return (regType.replaceAll("\\.$", "") + "." + domain.replaceAll("\\.$", "")).toLowerCase();
    }

    private static class Browser implements DNSSDService {
        private final String mKey;
        private final Subscriber<? super BonjourService> mSubscriber;

        Browser(String regType, String domain, Subscriber<? super BonjourService> subscriber) {
            mKey = key(regType, domain);
            mSubscriber = subscriber;
        }

        void found(BonjourService s) {
            if (mKey.equals(key(s.getRegType(), s.getDomain())) && !mSubscriber.isUnsubscribed()) {
                mSubscriber.onNext(new BonjourService(s.getServiceName(), s.getRegType(), s.getDomain(), null, 0));
            }
        }

        @Override
        public void stop() {
            synchronized (ServiceRegistry.class) {
                sBrowsers.remove(this);
            }
        }
    }
}
