package com.evleto.svphone;

/**
 * States passed to onVBRegistrationChanged. UNKNOWN means a required party is missing, whereas
 * CONNECTION_FAILED and DISCONNECTED follow a connection attempt.
 */
public enum VBRegistrationState {
    /** VB is not registered but was explicitely disconnected */
    NOT_CONFIGURED,
    /** Not connected to any network, either mobile or WiFi */
    NO_NETWORK,
    /** Not connected to any WiFi */
    NO_WIFI,
    /** Not paired to the host active (CSS connection) WiFi network */
    WRONG_WIFI,
    /** Trying to connect */
    CONNECTING,
    /**
     * VB is connected for incoming/outgoing calls, and the presence SIP
     * SUBSCRIBE is received
     */
    CONNECTED,
    /** Connection failed most probably due to wrong passwords */
    CONNECTION_FAILED,
    /** Connection failed due to the naughty presence (WiFi off, etc.) */
    DISCONNECTED,
    /** VB, SV phone, or connection is missing. State cannot be determined. */
    UNKNOWN
}
