// Stand-in for rxdnssd's RxDnssdCommon: the RxDnssd operations built on createObservable, which a
// subclass provides; each operation is a DNSSDService on the in-process ServiceRegistry.
package com.github.druk.rxdnssd;

import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;

import rx.Observable;
import rx.Subscriber;

/**
 * RxDnssd on top of a subclass's way of turning a DNSSDService into an observable.
 */
public abstract class RxDnssdCommon implements RxDnssd {

    /**
     * Starts a DNS-SD operation that delivers its results to a subscriber.
     */
    public interface DNSSDServiceCreator<T> {
        /**
         * @param subscriber receives the results
         * @return the running operation, stopped when the subscriber goes away
         */
        DNSSDService getService(Subscriber<? super T> subscriber) throws DNSSDException;
    }

    /**
     * Returns an observable that runs the creator's operation for each subscriber.
     */
    protected abstract <T> Observable<T> createObservable(DNSSDServiceCreator<T> creator);

    @Override
    public Observable<BonjourService> browse(final String regType, final String domain) {
        return createObservable(subscriber -> ServiceRegistry.browse(regType, domain, subscriber));
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> resolve() {
        return lookUp(false);
    }

    @Override
    public Observable.Transformer<BonjourService, BonjourService> queryRecords() {
        return lookUp(true);
    }

    private Observable.Transformer<BonjourService, BonjourService> lookUp(final boolean withAddress) {
        return services -> services.flatMap(service -> createObservable(
                (DNSSDServiceCreator<BonjourService>) subscriber ->
                        ServiceRegistry.lookUp(service.getServiceName(), withAddress, subscriber)));
    }
}
