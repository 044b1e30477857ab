/*
 * Maps a notification payload to one of a fixed set of notify kinds. A lookup table keyed by each
 * constant's string is built once when the enum loads. fromEvdata reads the value of the first
 * "Event:" line and looks it up, falling back to UNKNOWN.
 */
package com.lanvalio.jbsip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum VoIPNotifyType {
    CALLERID("callerid-update"),
    LINE("line-summary"),
    MISSED_CALL("missed-call-summary"),
    MWI("message-summary"),
    REGISTRATION("reg"),
    UNKNOWN("Unknown");

    private static final Map<String, VoIPNotifyType> mMap = Collections.unmodifiableMap(initializeMap());
    String typestr;

    VoIPNotifyType(final String typestr) {
        this.typestr = typestr;
    }

    private static Map<String, VoIPNotifyType> initializeMap() {
        Map<String, VoIPNotifyType> map = new HashMap<>();
        for (VoIPNotifyType v: VoIPNotifyType.values()) {
            map.put(v.typestr, v);
        }
        return map;
    }

    /**
     * The payload is split on CR, LF and tab, so "Event: reg\r\n" gives "reg" and REGISTRATION. A
     * payload with no Event line, or with a name not in the table, returns UNKNOWN.
     */
    static VoIPNotifyType fromEvdata(final String evdata) {
        String evstr = null;
        for (String str: evdata.split("[\n\r\t]")) {
            if (str.startsWith("Event:")) {
                evstr = str.substring(6, str.length()).trim();
                break;
            }
        }

        if (evstr != null && mMap.containsKey(evstr)) {
            return mMap.get(evstr);
        }

        return UNKNOWN;
    }
}
