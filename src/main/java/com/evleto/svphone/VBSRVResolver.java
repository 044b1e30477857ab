/*
 * Bound Android service that browses DNS-SD for _basilic._tcp services in the local. domain,
 * resolves each one, and sends its name, IPv4 address and the current WiFi SSID to every
 * registered client Messenger. A client binds, then sends VBSRV_MSG_START with replyTo set to
 * register, and receives VBSRV_MSG_RESULT messages built by marshalMsg and read with unmarshalMsg.
 * Client messages are handled on one background HandlerThread, while the embedded DNS-SD library
 * runs its loop on a separate thread started on the first bind. Unbinding closes the browse and
 * releases the WiFi locks. An uncaught exception in the service's threads ends the process.
 */
package com.evleto.svphone;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.apple.dnssd.DNSSDEmbedded;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDService;
import com.github.druk.rxdnssd.BonjourService;
import com.github.druk.rxdnssd.RxDnssd;
import com.github.druk.rxdnssd.RxDnssdCommon;
import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.Debug;
import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.NetworkController;

import java.net.Inet4Address;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * This background service resolves _basilic protocol DNS-SD RRs when there's a WiFi network available
 * and notifies any registered clients about it.
 */
public class VBSRVResolver extends Service {

    private static final String DTAG = "VBSRVResolver";

    /**
     * Created in onCreate, started in onBind and stopped in onDestroy.
     */
    private VBSRVRxDnssdEmbeddedThread mVBSRVRxDnssdEmbeddedThread = null;

    /**
     * Gives ServiceHandler its own looper, so client messages are processed off the main thread,
     * one at a time, in arrival order.
     */
    private HandlerThread mServiceHandlerThread = null;
    private ServiceHandler mServiceHandler = null;
    /**
     * onBind hands its binder to clients; every message sent through it lands in
     * ServiceHandler.handleMessage.
     */
    private Messenger mVBSRVMessenger = null;

    /**
     * One instance is shared by the process default handler and by both service threads.
     */
    private final VBSRVServiceUEH mVBSRVServiceUEH = new VBSRVServiceUEH();

    /**
     * Values for msg.what. START registers msg.replyTo as a client, STOP unregisters it, and
     * RESULT is what clients receive. ServiceHandler uses the next value, 3, internally to close
     * the resolver.
     */
    public static final int VBSRV_MSG_START = 0;
    public static final int VBSRV_MSG_STOP = 1;
    public static final int VBSRV_MSG_RESULT = 2;

    @Override
    public void onCreate() {
        Debug.init(this);

        // Installed before the threads are built, so a thread without its own handler also reports
        // the exception and exits.
        Thread.setDefaultUncaughtExceptionHandler(mVBSRVServiceUEH);

        Log.i(DTAG, "OnCreate");

        NetworkController networkController = NetworkController.getInstance(this);

        mServiceHandlerThread = new HandlerThread("VBSRVResolver", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mServiceHandlerThread.start();

        /* Register UEH for the serviceHandler, which starts the VB resolver */
        mServiceHandlerThread.setUncaughtExceptionHandler(mVBSRVServiceUEH);
        // getLooper needs a started thread, which is why start() comes first.
        mServiceHandler = new ServiceHandler(mServiceHandlerThread.getLooper(), networkController);
        mVBSRVMessenger = new Messenger(mServiceHandler);

        /* Create DNSSD thread */
        mVBSRVRxDnssdEmbeddedThread = new VBSRVRxDnssdEmbeddedThread();

        // Only constructed here; onBind starts it, so the native loop runs only once a client has
        // bound.
        mVBSRVRxDnssdEmbeddedThread.setUncaughtExceptionHandler(mVBSRVServiceUEH);
    }

    @Override
    public void onDestroy() {
        Log.i(DTAG, "OnDestroy()");

        if (mServiceHandlerThread != null) {
            // Quitting the looper drops any client messages still queued.
            mServiceHandlerThread.quit();
        }

        if (mVBSRVRxDnssdEmbeddedThread != null) {
            // Calls DNSSDEmbedded.Exit and then waits for the loop thread, so onDestroy blocks
            // until Loop returns.
            mVBSRVRxDnssdEmbeddedThread.quit();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(DTAG, "OnBind");

        /* Start DNSSDEmbedded thread when we have at least a client binding it */
        if (!mVBSRVRxDnssdEmbeddedThread.isAlive()) {
            // Starting a thread that is already running throws, hence the isAlive check on later
            // binds.
            mVBSRVRxDnssdEmbeddedThread.start();
        }

        return mVBSRVMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(DTAG, "OnUnbind()");

        // Android calls this on the main thread once all clients have unbound. stopResolver is
        // synchronized with open and close, so it cannot interleave with the handler thread.
        // Registered client Messengers are left in the set.
        mServiceHandler.stopResolver();

        /* Do not call onRebind later for new clients connecting */
        return false;
    }


    /**
     * DNSSDEmbedded requires a dedicated thread to interface with the C++ library.
     * This thread calls DNSSDEmbedded.Init() and then runs DNSSDEmbedded.Loop(),
     * which only returns when DNSSDEmbedded.Exit() is called.
     */
    private static class VBSRVRxDnssdEmbeddedThread extends Thread {

        private static final String DTAG = "VBSRVRxDnssdEmbeddedThread";

        private VBSRVRxDnssdEmbeddedThread() {
            setName(DTAG);

            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            Log.i(DTAG, "Initializing DNSSDEmbedded...");

            int ret = DNSSDEmbedded.Init();
            // A nonzero Init is logged and the thread ends without entering Loop.
            if (ret != 0) {
                Log.e(DTAG, "Error while initializing DNSSDEmbedded");
            } else {
                /* Runs until DNSSDEmbedded.Exit() is called */
                Log.i(DTAG, "Finalized with ret: " + DNSSDEmbedded.Loop());
            }
        }

        /* Invoke from our main thread */
        private void quit() {
            Log.i(DTAG, "Request to Exit DNSSDEmbedded");

            /* Unblocks the DNSSDEmbedded loop in run() */
            DNSSDEmbedded.Exit();

            try {
                // Waits for run() to return after Exit; an interrupt silently abandons the wait.
                join();
            } catch (InterruptedException ignored) {
            }
        }

    }

    /**
     * RxDnssd requires createObservable() to be overridden in a child class.
     * This implementation also stops the DNSSD service on unsubscribe().
     */
    private static class VBSRVRxDnssdEmbedded extends RxDnssdCommon {

        @Override
        protected <T> Observable<T> createObservable(DNSSDServiceCreator<T> action) {
            // One action object is both the subscribe hook that creates the DNSSD service and the
            // unsubscribe hook that stops it, so each subscription owns exactly one service.
            final DNSSDServiceAction serviceAction = new DNSSDServiceAction<>(action);
            return Observable.create(serviceAction).doOnUnsubscribe(serviceAction);
        }

        private class DNSSDServiceAction<T> implements Observable.OnSubscribe<T>, Action0 {
            private final DNSSDServiceCreator<T> creator;
            /**
             * Set on subscribe and cleared on unsubscribe; null means there is nothing to stop.
             */
            private DNSSDService service;

            DNSSDServiceAction(DNSSDServiceCreator<T> creator) {
                this.creator = creator;
            }

            @Override
            public void call(Subscriber<? super T> subscriber) {
                // No service is created for a subscriber that has already unsubscribed.
                if(subscriber.isUnsubscribed() || creator == null) {
                    return;
                }
                try {
                    service = creator.getService(subscriber);
                } catch (DNSSDException e) {
                    // A DNSSDException reaches the subscriber as onError instead of propagating
                    // out of subscribe.
                    subscriber.onError(e);
                }
            }

            @Override
            public void call() {
                // A repeated unsubscribe, or one after a failed create, does nothing.
                if (service == null) {
                    return;
                }

                // stop() is posted to the Android main thread instead of running on whichever
                // thread unsubscribed.
                Observable.just(service).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<DNSSDService>() {
                    @Override
                    public void call(DNSSDService dnssdService) {
                        dnssdService.stop();
                    }
                });

                // Cleared at once, so a repeat call returns early even before the posted stop has
                // run.
                service = null;
            }
        }

    }

    /**
     * Handler for the SRV resolving on this background service thread.
     * Also keeps track of the registered resolver clients for every service async call.
     */
    private static class ServiceHandler extends Handler {

        /**
         * One past VBSRV_MSG_RESULT (3), so it cannot clash with the public codes.
         */
        private static final int VBSRV_RESOLVER_STOP = VBSRV_MSG_RESULT + 1;
        /**
         * Insertion-ordered and free of duplicates. The synchronized wrapper guards single calls,
         * and the send loop also locks it while iterating.
         */
        private final Set<Messenger> mResolverClients = Collections.synchronizedSet(new LinkedHashSet<Messenger>());
        /**
         * Every DNSSD service this starts goes through VBSRVRxDnssdEmbedded.createObservable, so
         * unsubscribing stops it.
         */
        private final RxDnssd mRxDNSSD = new VBSRVRxDnssdEmbedded();
        private final NetworkController mNetworkController;
        /**
         * Non-null while a browse chain is subscribed; openRxDNSSD and closeRxDNSSD treat it as
         * the open/closed flag.
         */
        private Subscription mSubscription = null;

        private ServiceHandler(Looper looper, NetworkController networkController) {
            super(looper);

            mNetworkController = networkController;
        }

        /**
         * onResolverStart takes both locks just before openRxDNSSD; stopResolver releases them
         * after the browse is closed.
         */
        private void startWifiLocks() {
            mNetworkController.startWifiFullLock(VBSRVResolver.class);
            mNetworkController.startWifiMultiCastLock(VBSRVResolver.class);
        }

        private void stopWifiLocks() {
            mNetworkController.stopWifiFullLock(VBSRVResolver.class);
            mNetworkController.stopWifiMultiCastLock(VBSRVResolver.class);
        }

        private synchronized void openRxDNSSD() {

            Log.i(DTAG, "Opening RxDNSSD...");

            // Already open: a second call keeps the single existing subscription.
            if (mSubscription != null) {
                return;
            }

            // Each browse result feeds resolve, and each resolved result feeds queryRecords. Work
            // is subscribed on the io scheduler and delivered on the Android main thread, so
            // notifyVBSRVDiscovered runs there and not on the handler thread.
            mSubscription = mRxDNSSD.browse("_basilic._tcp", "local.")
                    .compose(mRxDNSSD.resolve())
                    .compose(mRxDNSSD.queryRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BonjourService>() {
                        @Override
                        public void call(BonjourService bonjourService) {
                            notifyVBSRVDiscovered(bonjourService);

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // An error ends the chain, but mSubscription stays set and reports
                            // unsubscribed; onResolverStart checks for this to reopen.
                            Log.e(DTAG, "Exception", throwable);
                        }
                    });

            Log.i(DTAG, "Opened RxDNSSD!");
        }

        /** Idempotently closes the Service resolver and unsubscribes from the observable. */
        private synchronized void closeRxDNSSD() {
            Log.i(DTAG, "Closing RxDNSSD...");

            if (mSubscription == null) {
                return;
            }

            // Unsubscribing reaches DNSSDServiceAction.call(), which stops the DNSSD services
            // started for this chain.
            mSubscription.unsubscribe();
            mSubscription = null;

            Log.i(DTAG, "Closed RxDNSSD!");
        }

        private synchronized void stopResolver() {
            // Closes the browse first, then releases the locks. It runs on the main thread from
            // onUnbind, on the handler thread for VBSRV_RESOLVER_STOP, and from onResolverStart.
            closeRxDNSSD();

            stopWifiLocks();

        }

        @Override
        public void handleMessage(Message msg) {

            // START and STOP both identify the client by this reply Messenger.
            Messenger replyTo = msg.replyTo;

            switch (msg.what) {
                case VBSRV_MSG_START:
                    onResolverStart(replyTo);
                    break;

                case VBSRV_MSG_STOP:
                    onResolverStop(replyTo);
                    break;

                case VBSRV_RESOLVER_STOP:
                    Log.i(DTAG, "Received message requesting Resolver close");
                    stopResolver();
                    break;

                default:
                    // Codes not listed get the default Handler processing.
                    super.handleMessage(msg);
            }
        }

        private void onResolverStart(Messenger resolverClient) {

            Log.i(DTAG, "Request to start resolver for " + resolverClient);

            // A repeat START from the same Messenger changes nothing, even when the chain has
            // died.
            if (isKnownClient(resolverClient)) {
                return;
            }

            mResolverClients.add(resolverClient);

            // A chain ended by an error leaves mSubscription set. This clears it and drops the
            // locks, so the steps below start a fresh browse. Example: browse error, then a new
            // client's START reopens it.
            if (mSubscription != null && mSubscription.isUnsubscribed()) {
                stopResolver();
            }

            if (mSubscription != null) {
                /* Subscription already published with services. */
                Log.i(DTAG, "Resolver task already running");
                return;
            }

            startWifiLocks();

            openRxDNSSD();
        }

        private void onResolverStop(Messenger resolverClient) {
            Log.i(DTAG, "Request to stop resolver for " + resolverClient);

            // Only removes the client. The browse and WiFi locks keep running even when the set
            // becomes empty, until stopResolver runs.
            mResolverClients.remove(resolverClient);
        }

        private void notifyVBSRVDiscovered(final BonjourService bonjourService) {

            // Runs on the Android main thread for each record-queried service.
            Inet4Address inet4Address = bonjourService.getInet4Address();

            String ipaddr = null;
            if (inet4Address != null) {
                ipaddr = inet4Address.getHostAddress();
            }

            String name = bonjourService.getServiceName();

            // Results are dropped, not queued, while no network is available or when no IPv4
            // address was resolved. An IPv6-only service is therefore never reported.
            if (!mNetworkController.networkAvailable()) {
                Log.w(DTAG, "Wifi not available after resolved VB " +
                        name + " - Dropping...");
                return;
            }

            if (ipaddr == null || ipaddr.isEmpty()) {
                Log.w(DTAG, "No IP address after discovered VB " + name);
                return;
            }

            // The SSID is read when the result arrives, so it names the network current at that
            // moment.
            String wifiSSID = mNetworkController.getWifiSSID();
            VBSRVResolverResult result = new VBSRVResolverResult(name, ipaddr, wifiSSID);

            Log.i(DTAG, "Notifying " + result);

            /* Go through the list of registered resolver clients. */
            Message msg = VBSRVResolver.marshalMsg(VBSRV_MSG_RESULT, result);

            // Each client gets its own copy: a Message can be queued only once. A client that
            // fails is logged and skipped, and it stays registered.
            synchronized (mResolverClients) {
                for (Messenger m : mResolverClients) {
                    try {
                        m.send(Message.obtain(msg));
                    } catch (RemoteException e) {
                        Log.e(DTAG, "Exception while trying to send resolver result " + result, e);
                    }
                }
            }

        }

        private boolean isKnownClient(Messenger resolverClient) {
            // Messenger equality compares the underlying binder, so the same client Messenger is
            // recognised across messages.
            return mResolverClients.contains(resolverClient);
        }

    }

    /**
     * Helper method for a client to marshal a VBSRVResolverResult to/from an IPC message.
     * All clients should use this so the internal bundle is transparent to them.
     */
    public static Message marshalMsg(int id, VBSRVResolverResult result) {
        Bundle b = new Bundle();
        // The "result" key must match the key read in unmarshalMsg.
        b.putParcelable("result", result);
        // The target is null; the caller sends it through a Messenger. The Bundle goes in obj,
        // which can cross processes because Bundle is Parcelable.
        return Message.obtain(null, id, b);
    }

    /**
     * Reverse of marshalMsg. Returns null for a null message or a null obj, and obj must be a
     * Bundle. The class loader is set so the Bundle can rebuild a VBSRVResolverResult that came
     * from another process.
     */
    public static VBSRVResolverResult unmarshalMsg(final Message msg) {
        if (msg == null || msg.obj == null) {
            return null;
        }

        Bundle b = (Bundle) msg.obj;
        b.setClassLoader(VBSRVResolverResult.class.getClassLoader());

        return b.<VBSRVResolverResult>getParcelable("result");

    }

    private static class VBSRVServiceUEH implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            // Logs and reports the exception, then exits with status 0, for any uncaught exception
            // on the threads it is attached to.
            Log.e(DTAG, "Fatal VBSRVServiceUE issue", throwable);

            Debug.reportException(throwable);

            System.exit(0);
        }
    }

    /**
     * Result of a successful SRV resolution.
     * {@link Parcelable} to be used in a {@link Message}.
     */
    public static class VBSRVResolverResult implements Parcelable {

        private final String name;
        private final String ipaddr;
        private final String ssid;

        public VBSRVResolverResult(String name, String ipaddr, String ssid) {
            this.name = name;
            this.ipaddr = ipaddr;
            this.ssid = ssid;
        }

        public String name() {
            return name;
        }

        public String ipaddr() {
            return ipaddr;
        }

        public String ssid() {
            return ssid;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper("VBSRVResult")
                    .add("Name", name)
                    .add("SSID", ssid)
                    .add("IP", ipaddr)
                    .toString();
        }

        @Override
        public boolean equals(Object object) {

            if (!(object instanceof VBSRVResolverResult)) {
                return false;
            }

            VBSRVResolverResult vbsrvObject = (VBSRVResolverResult) object;

            // Two null names are equal, and a null name never equals a non-null one.
            if ((this.name == null && vbsrvObject.name != null) ||
                (this.name != null && !this.name.equals(vbsrvObject.name))) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 1;

            // 37 * 1 + name hash; a null name gives 37.
            result = 37 * result + (name == null ? 0 : name.hashCode());

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order ipaddr, name, ssid must match the read order in the Parcel
            // constructor; changing one side alone swaps the fields.
            dest.writeString(ipaddr);
            dest.writeString(name);
            dest.writeString(ssid);
        }

        /**
         * Bundle.getParcelable uses this CREATOR, found through the class loader set in
         * unmarshalMsg, to rebuild results from a parcel.
         */
        public static final Creator<VBSRVResolverResult> CREATOR = new Creator<VBSRVResolverResult>() {

            @Override
            public VBSRVResolverResult createFromParcel(Parcel in) {
                return new VBSRVResolverResult(in);
            }

            @Override
            public VBSRVResolverResult[] newArray(int size) {
                return new VBSRVResolverResult[size];
            }
        };

        VBSRVResolverResult(Parcel in) {
            this.ipaddr = in.readString();
            this.name = in.readString();
            this.ssid = in.readString();
        }
    }
}
