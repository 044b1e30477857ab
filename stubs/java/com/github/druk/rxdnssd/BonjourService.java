// Stand-in for rxdnssd's BonjourService: one DNS-SD service instance as browse, resolve and
// queryRecords deliver it (address and port known only after the steps that fill them in).
package com.github.druk.rxdnssd;

import java.net.Inet4Address;

/**
 * A DNS-SD service instance.
 */
public class BonjourService {

    private final String mServiceName;
    private final String mRegType;
    private final String mDomain;
    private final Inet4Address mInet4Address;
    private final int mPort;

    BonjourService(String serviceName, String regType, String domain, Inet4Address inet4Address, int port) {
        mServiceName = serviceName;
        mRegType = regType;
        mDomain = domain;
        mInet4Address = inet4Address;
        mPort = port;
    }

    /** Returns the instance name. */
    public String getServiceName() {
        return mServiceName;
    }

    /** Returns the service type, e.g. "_http._tcp". */
    public String getRegType() {
        return mRegType;
    }

    /** Returns the domain, e.g. "local.". */
    public String getDomain() {
        return mDomain;
    }

    /** Returns the IPv4 address, null before queryRecords. */
    public Inet4Address getInet4Address() {
        return mInet4Address;
    }

    /** Returns the port, 0 before resolve. */
    public int getPort() {
        return mPort;
    }

    @Override
    public String toString() {
        return mServiceName + "." + mRegType + "." + mDomain + " " + mInet4Address + ":" + mPort;
    }
}
