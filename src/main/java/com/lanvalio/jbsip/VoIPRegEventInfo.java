/*
 * Holds the outcome of the latest registration attempt for one account: the event, a SIP status
 * code, a system error number with its text, a running failure count and a timestamp. The set*
 * methods overwrite these fields in place and return this, so calls can be chained. The is*
 * predicates classify a failure from the errno and SIP code pair. The record can be written to a
 * Parcel and rebuilt from one through CREATOR.
 */
package com.lanvalio.jbsip;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.lanvalio.appkit.Log;

final class VoIPRegEventInfo implements Parcelable {
    private String errnoStr;
    private int errno;
    /**
     * 999 is the placeholder when no SIP status is known, and 200 marks success.
     */
    private int SIPCode;
    private int failCount;
    private VoIPClientEv ev;
    private long timestamp;

    VoIPRegEventInfo() {
        initialize(VoIPClientEv.UNKNOWN);
    }

    /**
     * Resets every field, including the failure count, and tags the record with the given event.
     * Only this method sets timestamp to 0, so 0 marks a record that has not been updated since.
     */
    VoIPRegEventInfo initialize(final VoIPClientEv ev) {
        this.ev = ev;
        this.failCount = 0;
        this.errno = 0;
        this.errnoStr = "<unknown>";
        this.SIPCode = 999;
        this.timestamp = 0;
        return this;
    }

    /**
     * Unlike initialize, this keeps failCount, so failures keep counting across retries until a
     * registration succeeds.
     */
    VoIPRegEventInfo setRegistering() {
        ev = VoIPClientEv.REGISTERING;
        errno = 0;
        errnoStr = "<unknown>";
        SIPCode = 999;
        timestamp = System.currentTimeMillis();
        return this;
    }

    VoIPRegEventInfo setRegistered() {
        ev = VoIPClientEv.REGISTERED;
        // Only a successful registration resets the failure counter.
        failCount = 0;
        SIPCode = 200;
        errno = 0;
        errnoStr = "Success";
        timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * Each call counts one more failure and resets the details to defaults (errno -1, SIP code
     * 999) before reading the KEY=value items. For example, ["SCODE=403", "ERRNO=0"] gives SIPCode
     * 403 and errno 0, which isRegisterForbidden reports. An empty value keeps the default, a
     * value that does not parse is logged and keeps the default, and items with other prefixes are
     * ignored.
     */
    VoIPRegEventInfo setRegisterFail(final String[] datas) {
        ++failCount;
        ev = VoIPClientEv.REGISTER_FAIL;
        errno = -1;
        SIPCode = 999;
        errnoStr = "<unknown>";

        for (String data: datas) {
            if (data.startsWith("SCODE=")) {
                try {
                    String strScode = data.substring(6, data.length());
                    SIPCode = strScode.trim().isEmpty() ? 999 : Integer.parseInt(strScode);
                }
                catch (NumberFormatException nfe) {
                    Log.e("VoIPRegEventInfo", "Format error while parsing Register fail scode", nfe);
                }
                catch (IndexOutOfBoundsException ioobe) {
                    Log.e("VoIPRegEventInfo", "Index error while parsing Register fail scode", ioobe);
                }
            }
            else if (data.startsWith("ERRNO=")) {
                try {
                    String strErrno = data.substring(6, data.length());
                    errno = strErrno.trim().isEmpty() ? -1 : Integer.parseInt(strErrno);
                }
                catch (NumberFormatException nfe) {
                    Log.e("VoIPRegEventInfo", "Format error while parsing Register fail errno", nfe);
                }
                catch (IndexOutOfBoundsException ioobe) {
                    Log.e("VoIPRegEventInfo", "Index error while parsing Register fail errno", ioobe);
                }
            }
            else if (data.startsWith("ERRNO_STR=")) {
                // Everything after the ten-character prefix is kept as is, including spaces.
                errnoStr = data.substring(10, data.length());
            }
        }

        timestamp = System.currentTimeMillis();
        return this;
    }

    /**
     * The forbidden and server-booting checks need errno 0. setRegisterFail defaults errno to -1,
     * so a failure payload must carry ERRNO=0 for either check to match.
     */
    boolean isRegisterForbidden() {
        return errno == 0 && SIPCode == 403;
    }

    /**
     * The checks that need SIP code 999 match only when no SIP status was parsed, which means the
     * failure happened at socket level.
     */
    boolean isConnectionReset() {
        return errno == 104 && SIPCode == 999;
    }

    boolean isConnectionTimeout() {
        return errno == 110 && SIPCode == 999;
    }

    boolean isOperationNotPermitted() {
        return errno == 1 && SIPCode == 999;
    }

    /**
     * Errno 113 and errno 111 both count as server offline when there is no SIP reply.
     */
    boolean isServerOffline() {
        return (errno == 113 && SIPCode == 999) || (errno == 111 && SIPCode == 999);
    }

    boolean isServerBooting() {
        return errno == 0 && SIPCode == 501;
    }

    int getFailCount() {
        return failCount;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("EV", ev)
            .add("ts", timestamp)
            .add("SIPCode", SIPCode)
            .add("FAILCount", failCount);

        // Error details are printed only when errno is nonzero, so success records stay short.
        if (errno != 0) {
            helper.add("ERRNO", errno)
                  .add("ERRNO", errnoStr);
        }

        return helper.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the reading constructor below exactly, because a Parcel
        // is read back in sequence.
        dest.writeInt(errno);
        dest.writeInt(SIPCode);
        dest.writeInt(failCount);
        dest.writeLong(timestamp);
        dest.writeString(errnoStr);
        dest.writeSerializable(ev);
    }

    private VoIPRegEventInfo(Parcel in) {
        this.errno = in.readInt();
        this.SIPCode = in.readInt();
        this.failCount = in.readInt();
        this.timestamp = in.readLong();
        this.errnoStr = in.readString();
        this.ev = (VoIPClientEv) in.readSerializable();
    }

    public static final Creator<VoIPRegEventInfo> CREATOR = new Creator<VoIPRegEventInfo>() {
        public VoIPRegEventInfo createFromParcel(Parcel in) {
            return new VoIPRegEventInfo(in);
        }

        public VoIPRegEventInfo[] newArray(int size) {
            return new VoIPRegEventInfo[size];
        }
    };
}
