package com.lanvalio.jbsip;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.lanvalio.appkit.Log;

/* ------------------------------------------------------------------------------------------------ */
/*                                         VoIPAccount                                              */
/* ------------------------------------------------------------------------------------------------ */
public final class VoIPAccount implements Parcelable
{
  /**
   * Final fields identify the account; the rest is call, registration and notification state
   * updated from baresip event strings.
   */
  private final String domain;
  private final String authname;
  private final String authpassword;
  private final String displayName;

  private String cnip;
  private String clip;
  private String clipParam;

  private boolean callmute;
  private boolean callhold;
  private boolean callAutoAnswer;

  private VoIPClientEv regState;
  private VoIPClientEv callState;
  private VoIPClientEv lastEvent;

  private String lastEventData;
  private VoIPNotifyType notifyType;
  private VoIPNotifyMWI mwiNotify;
  private VoIPNotifyMissedCall missedCallNotify;
  private VoIPNotifyLine lineStatusNotify;
  private VoIPRegEventInfo regEventInfo;
  private long callDuration;

  private static final String TAG = "VoIPAccount";

  /**
   * Reads fields in exactly the order writeToParcel writes them, so a field added, removed or
   * moved must change both methods together.
   */
  private VoIPAccount(Parcel in) {
    displayName = in.readString();
    authname = in.readString();
    authpassword = in.readString();
    domain = in.readString();
    cnip = in.readString();
    clip = in.readString();
    clipParam = in.readString();
    callmute = in.readByte() != 0;
    callhold = in.readByte() != 0;
    callAutoAnswer = in.readByte() != 0;
    // Enum states are carried as Serializable and come back as the same enum constants.
    regState = (VoIPClientEv) in.readSerializable();
    callState = (VoIPClientEv) in.readSerializable();
    lastEvent = (VoIPClientEv) in.readSerializable();
    notifyType = (VoIPNotifyType) in.readSerializable();
    // mwiNotify and missedCallNotify start as null and may be written as null, so they can come
    // back null.
    mwiNotify = in.readParcelable(VoIPNotifyMWI.class.getClassLoader());
    missedCallNotify = in.readParcelable(VoIPNotifyMissedCall.class.getClassLoader());
    lineStatusNotify = in.readParcelable(VoIPNotifyLine.class.getClassLoader());
    regEventInfo = in.readParcelable(VoIPRegEventInfo.class.getClassLoader());
    callDuration = in.readLong();
  }

  public static final Creator<VoIPAccount> CREATOR = new Creator<VoIPAccount>() {
    @Override
    public VoIPAccount createFromParcel(Parcel in) {
      return new VoIPAccount(in);
    }

    @Override
    public VoIPAccount[] newArray(int size) {
      return new VoIPAccount[size];
    }
  };

  /** Marshal an account into a message
   */
  public static Message marshal(int msg, VoIPAccount account)
  {
    Bundle b = new Bundle();
    // The "account" key must match the one read in unMarshal.
    b.putParcelable("account", account);
    return Message.obtain(null, msg, b);
  }

  /* Convert from message to an account (if it has one) */
  public static VoIPAccount unMarshal(Message msg) {
    // Returns null when there is no message or no payload; a payload that is not a Bundle throws
    // ClassCastException on the cast below.
    if (null == msg || null == msg.obj)
    {
      return null;
    }
    Bundle b = (Bundle)msg.obj;
    // The bundle needs this class loader before getParcelable, or it cannot find the CREATOR to
    // rebuild the account.
    b.setClassLoader(VoIPAccount.class.getClassLoader());
    return b.getParcelable("account");
  }

  /* Constructor
  */
  public VoIPAccount(String displayName, String username, String password, String hostname)
  {
    this.displayName = displayName;
    this.authname = username;
    this.authpassword = password;
    this.domain = hostname;
    // A new account starts with an unknown registration state and no call. resetNotify sets the
    // line status to Idle, and clearCallInfo clears the caller fields.
    this.regState = VoIPClientEv.UNKNOWN;
    this.callState = VoIPClientEv.CALLCLEARED;
    this.regEventInfo = new VoIPRegEventInfo();
    this.lastEvent = VoIPClientEv.UNKNOWN;
    this.notifyType = VoIPNotifyType.UNKNOWN;
    this.resetNotify();
    this.clearCallInfo();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
            .add("Auth", authname)
            .add("Domain", domain)
            .addValue(regEventInfo)
            .add("EV", lastEvent)
            .toString();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(authname, authpassword, domain);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VoIPAccount)) {
      return false;
    }
    final VoIPAccount other = (VoIPAccount) obj;
    // Equality uses only the auth name, password and domain; the display name and all call and
    // registration state are ignored.
    return Objects.equal(authname, other.authname) &&
            Objects.equal(authpassword, other.authpassword) &&
            Objects.equal(domain, other.domain);
  }

  void clearCallInfo()
  {
    // clipParam is not cleared here and keeps its value until setOutgoingCallParam replaces it.
    this.cnip = this.clip = null;
    this.callmute = this.callhold = this.callAutoAnswer = false;
    this.callState = VoIPClientEv.CALLCLEARED;
    this.callDuration = 0;
  }
  /* ---------------------------------------------------- */
  /* Call Info                                            */
  /* ---------------------------------------------------- */
  public String cnip(){return this.cnip;}
  /** Set outgoing call number
   * @param c The number we call
   */
  public void setOutgoingCallNumber(String c){ this.clip = c; }

  /** Set Call parameter for outgoing call
   * @param p The parameter
   */
  public void setOutgoingCallParam(String p){ this.clipParam = p; }

  /**
   * Check if outgoing call should be answered automatically or not
   * @return true if outgoing call should auto answer, false otherwise
   */
  public boolean hasOutgoingCallAutoAnswer(){ return this.callAutoAnswer; }

  /**
   * Get the clip (used with outgoing call)
   * @return The clip of the outgoing call (or null)
   */
  public String clip(){ return this.clip; }

  /**
   * Get the clip parameter (used with outgoing call)
   * @return The clip param of the outgoing call (or null)
   */
  public String clipParam(){ return this.clipParam; }

  /**
   * Set call hold state
   * @param onHold On Hold
   */
  public void setCallHold(boolean onHold){ this.callhold = onHold; }

  /**
   * Set call mute state
   * @param onMute On Mute
   */
  public void setCallMute(boolean onMute){ this.callmute = onMute; }

  /**
   * Get Call Hold state
   * @return On Hold / Release from Hold
   */
  public boolean getCallHold(){ return this.callhold; }

  /**
   * Get Call Mute state
   * @return On Mute / Unmute
   */
  public boolean getCallMute(){ return this.callmute; }

  /**
   * Get call duration
   * @return Call duration
   */
  public long getCallDuration() { return this.callDuration; }

  /* ---------------------------------------------------- */
  /* Account                                              */
  /* ---------------------------------------------------- */
  public String authname(){ return this.authname; }
  public String authpassword(){ return this.authpassword; }
  public String domain(){ return this.domain; }
  public String displayname(){ return this.displayName; }

  /* ---------------------------------------------------- */
  /* Registration                                         */
  /* ---------------------------------------------------- */
  public synchronized void setRegState(VoIPClientEv reg)
  {
    // Only the four registration events change regState; any other event is ignored. A null
    // argument throws NullPointerException in the switch.
    switch (reg)
    {
      case REGISTERED:
      case UNREGISTERED:
      case REGISTER_FAIL:
      case REGISTERING:
        this.regState = reg;
        break;
      case RESET_TRANSPORT_ERROR:
      case CALLCLEARED:
      case CALLINCOMING:
      case CALLPROGRESS:
      case CALLRINGING:
      case CALLESTABLISHED:
      case EXIT:
      case UNKNOWN:
      default:
        break;
    }
  }

  public VoIPClientEv getRegState(){
    return this.regState;
  }

  public boolean isRegistered(){
    return (VoIPClientEv.REGISTERED == regState);
  }

  public boolean isRegistering() {
    return (VoIPClientEv.REGISTERING == regState);
  }

  public int registerFailCount() {
    return regEventInfo.getFailCount();
  }

  public boolean hasRegisterForbidden() {
    return regEventInfo.isRegisterForbidden();
  }

  public boolean hasServerOffline() {
    return regEventInfo.isServerOffline();
  }

  public boolean hasServerBooting() {
    return regEventInfo.isServerBooting();
  }

  public boolean hasConnectionTimeout() {
    return regEventInfo.isConnectionTimeout();
  }

  public boolean hasConnectionReset() {
    return regEventInfo.isConnectionReset();
  }

  public boolean hasOperationNotPermitted() {
    return regEventInfo.isOperationNotPermitted();
  }

  /* ---------------------------------------------------- */
  /* Call Events                                          */
  /* ---------------------------------------------------- */
  public synchronized void setCallState(VoIPClientEv call)
  {
    // Only the five call events change callState; others are ignored. A null argument throws
    // NullPointerException.
    switch (call)
    {
      case CALLCLEARED: // Cleared
      case CALLINCOMING: // Incoming Call
      case CALLPROGRESS: // Call in progress
      case CALLRINGING: // Incoming Call Ringing
      case CALLESTABLISHED:
        this.callState = call;
        break;
      case REGISTERED:
      case UNREGISTERED:
      case REGISTER_FAIL:
      case REGISTERING:
      case CALLDURATION:
      case NOTIFY:
      case RESET_TRANSPORT_ERROR:
      case EXIT:
      case UNKNOWN:
      default:
        break;
    }
  }

  public boolean isInCall(){
    // Any state other than CALLCLEARED counts as in a call, including incoming and ringing calls
    // that are not yet answered.
    return (VoIPClientEv.CALLCLEARED != this.callState);
  }


  VoIPAccount setEvent(VoIPClientEv ev) {
    this.lastEvent = ev;
    return this;
  }

  public VoIPNotifyType getNotifyType() {
    return notifyType;
  }

  void setEventData(String evdata){
    this.lastEventData = evdata;
  }

  /**
   * Parse CLIP / CNIP of an incoming call from the last event data
   * (key=value pairs separated by ';', for example "CNIP=...;CLIP=...;DIR=incoming")
   */
  void parseIncomingCall()
  {
    // Both are reset first so values from an earlier call never carry over; a key missing from the
    // event leaves its value null.
    this.cnip = this.clip = null;
    if(null == this.lastEventData)
    {
      return;
    }
    // The 2 data (CLIP / CNIP) we are looking for are separated by ';'
    // Left side is the key, right side is the value.
    String[] sepa = this.lastEventData.split(";");
    for(String s : sepa)
    {
      // substring(5) drops the 5-character key. For example, "CLIP=100;CNIP=Desk" gives clip "100"
      // and cnip "Desk". A key repeated before both are found is overwritten by the later one.
      if(s.startsWith("CLIP="))
        this.clip = s.substring(5, s.length());
      else if(s.startsWith("CNIP="))
        this.cnip = s.substring(5, s.length());

      // Stop once both are found; later fields are not read.
      if(null != this.cnip && null != this.clip)
        break;
    }
  }

  /**
   * Parse current event for notification
   */
  void parseNotifyEvent()
  {
    // Get the notification data
    String split[] = this.lastEventData.split("[\n\r\t]");

    // Set Notify Type
    this.notifyType = VoIPNotifyType.fromEvdata(this.lastEventData);

    // lastEventData must be non-null or the split above throws. Only the object for the new type
    // is replaced; notify objects from earlier events of other types are kept.
    switch(this.notifyType)
    {
      case MWI:
        this.mwiNotify = new VoIPNotifyMWI(split);
        break;
      case MISSED_CALL:
        this.missedCallNotify = new VoIPNotifyMissedCall(split);
        break;
      case LINE:
        this.lineStatusNotify = new VoIPNotifyLine(split);
        break;
      case UNKNOWN:
      default:
        break;
    }
  }

  /**
   * Parse the duration of a call and retrieve the call duration
   */
  void parseCallDuration()
  {
    // lastEventData must be non-null. For example, "EV=CALL_DURATION;DURATION=42" sets
    // callDuration to 42.
    String split[] = this.lastEventData.split(";");

    String duration = "0";
    // If no DURATION field is present, callDuration keeps its previous value.
    for(String s : split)
    {
      if(s.startsWith("DURATION=")) {
        try {
          duration = s.substring(9, s.length());
          // An empty or blank value gives 0. The value is not trimmed before parsing, so " 42" or
          // any non-number is caught below and also gives 0.
          callDuration = (duration.trim().isEmpty() ? 0 : Integer.parseInt(duration));
        }catch (IndexOutOfBoundsException e) {
          Log.e(TAG, "Error with call duration", e);
          callDuration = 0;
        }catch (NumberFormatException e) {
          Log.e(TAG, "NumberFormatException with call duration", e);
          callDuration = 0;
        }
        break;
      }
    }
  }
  /**
   * Parse the registration state event of an account
   * @param ev The event
   */
  void parseRegisterEvent(VoIPClientEv ev)
  {
    // The fields after ';' are passed to regEventInfo only on a failure.
    String split[] = this.lastEventData.split(";");
    switch (ev) {
      case REGISTERED:
        regEventInfo.setRegistered();
        setRegState(ev);
        break;
      case UNREGISTERED:
        regEventInfo.initialize(ev);
        setRegState(ev);
        break;
      // A transport reset error is recorded like a registration failure, so regState becomes
      // REGISTER_FAIL.
      case RESET_TRANSPORT_ERROR:
      case REGISTER_FAIL:
        regEventInfo.setRegisterFail(split);
        setRegState(VoIPClientEv.REGISTER_FAIL);
        break;
      case REGISTERING:
        regEventInfo.setRegistering();
        setRegState(ev);
        break;
      // Other events leave both regState and regEventInfo unchanged.
      default:
        Log.i(TAG, "[BUG] request to parse non register Event");
        break;
    }
    Log.i(TAG, "Current RegEventInfo: " + regEventInfo);
  }

  /**
   * Only the constructor calls this; later notify events replace single objects rather than
   * resetting all of them.
   */
  private void resetNotify()
  {
    this.notifyType = VoIPNotifyType.UNKNOWN;
    this.mwiNotify = null;
    this.missedCallNotify = null;
    // Set the Default status to "Idle"
    this.lineStatusNotify = new VoIPNotifyLine(VoIPNotifyLine.LineStatus.IDLE);
  }

  public VoIPNotifyMWI mwiNotify(){return this.mwiNotify;}

  public VoIPNotifyLine lineStatusNotify(){return this.lineStatusNotify;}

  public VoIPClientEv Event(){ return this.lastEvent; }

  /**
   * Check if the given domain is this account domain
   * @param email The domain to compare with
   * @return true if the account domain equals the given one, else false
   */
  public boolean usesDomain(String domain) {
    // A null domain gives false; otherwise the match is exact and case-sensitive.
    return (this.domain != null) && this.domain.equals(domain);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor field by field.
    dest.writeString(displayName);
    dest.writeString(authname);
    dest.writeString(authpassword);
    dest.writeString(domain);
    dest.writeString(cnip);
    dest.writeString(clip);
    dest.writeString(clipParam);
    dest.writeByte((byte) (callmute ? 1 : 0));
    dest.writeByte((byte) (callhold ? 1 : 0));
    dest.writeByte((byte) (callAutoAnswer ? 1 : 0));
    dest.writeSerializable(regState);
    dest.writeSerializable(callState);
    dest.writeSerializable(lastEvent);
    dest.writeSerializable(notifyType);
    dest.writeParcelable(mwiNotify, flags);
    dest.writeParcelable(missedCallNotify, flags);
    dest.writeParcelable(lineStatusNotify, flags);
    dest.writeParcelable(regEventInfo, flags);
    dest.writeLong(callDuration);
  }
}
