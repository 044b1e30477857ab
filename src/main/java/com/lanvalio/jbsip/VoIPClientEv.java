package com.lanvalio.jbsip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* ------------------------------------------------------------------------------------------------ */
/*                                        Baresip Events                                            */
/* ------------------------------------------------------------------------------------------------ */
public enum VoIPClientEv {
  /**
   * Each constant pairs an exact baresip "EV=" field with a numeric code. The strings must stay
   * unique because they key the lookup map.
   */
  REGISTERED("EV=REGISTERED",1000),
  UNREGISTERED("EV=UNREGISTERED",1001),
  REGISTER_FAIL("EV=REGISTER_FAIL",1002),
  REGISTERING("EV=REGISTERING",1003),

  CALLCLEARED("EV=CALL_CLEARED",1004),
  CALLESTABLISHED("EV=CALL_ESTABLISHED",1005),
  CALLPROGRESS("EV=CALL_PROGRESS",1006),
  CALLINCOMING("EV=CALL_INCOMING",1007),
  CALLRINGING("EV=CALL_RINGING",1008),
  CALLDURATION("EV=CALL_DURATION",1009),

  NOTIFY("EV=UNSOLICITED_NOTIFY",1010),

  RESET_TRANSPORT_ERROR("EV=RESET_TRANSPORT_ERROR",1011),

  EXIT("EV=EXIT",9998),
  UNKNOWN("EV=UNKNOWN",9999);

  /* Class static members, used to help map data with corresponding event */
  private static final Map<String, VoIPClientEv> mMap;

  /* Map baresip event data to the VoIPClientEv
   */
  private static Map<String, VoIPClientEv> initializeMap() {
    Map<String, VoIPClientEv> mp = new HashMap<String, VoIPClientEv>();
    for (VoIPClientEv ev : VoIPClientEv.values()) {
      mp.put(ev.evStr(), ev);
    }
    return mp;
  }

  static {
    // Enum constants are built before this static block runs, so values() is complete here.
    mMap = Collections.unmodifiableMap(initializeMap());
  }

  /* Class members */
  private final int  what;
  private final String evstr;

  // Constructor
  VoIPClientEv(String data, int ev){
    this.what = ev;
    this.evstr = data;
  }

  /* Return what baresip event is */
  int what(){ return this.what; }

  /* Return event string (baresip evdata) */
  String evStr(){ return this.evstr; }

  /* Return true if evdata is a baresip call event, else return false */
  public boolean isCallEv()
  {
    // CALLDURATION, NOTIFY and the registration events are not call events here.
    return (
            (this == VoIPClientEv.CALLCLEARED) ||
            (this == VoIPClientEv.CALLESTABLISHED) ||
            (this == VoIPClientEv.CALLPROGRESS) ||
            (this == VoIPClientEv.CALLINCOMING) ||
            (this == VoIPClientEv.CALLRINGING)
            );
  }
  /**
   * Convert a baresip event data to its VoIPClientEv corresponding
   * @param evdata Event from baresip
   * @return The corresponding VoIPClient event from the event data
   */
  static VoIPClientEv fromEvdata(String evdata) {
    // evdata must be non-null. Only the first "EV=" field is used, and it must match exactly:
    // "EV=CALL_INCOMING;CLIP=100" gives CALLINCOMING, while a missing or unknown field gives
    // UNKNOWN.
    String s = null;
    for (String x : evdata.split(";")) {
      if (x.startsWith("EV=")) {
        s = x;
        break;
      }
    }
    if (null != s && mMap.containsKey(s)) {
      return mMap.get(s);
    }
    return VoIPClientEv.UNKNOWN;
  }
}
