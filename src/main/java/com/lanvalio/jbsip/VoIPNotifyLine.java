/*
 * Holds one line notification: a line id, name and country, the remote party's name and number,
 * and a LineStatus. The array constructor takes event data that is already split into entries; it
 * gets the status from LineStatus.fromEvData and fills the other fields from entries that start
 * with a key such as "Line-Name:". The LineStatus constructor builds a blank notification that
 * carries only a status. Instances cross process boundaries as a Parcel, so the parcel constructor
 * must read the six fields in the same order that writeToParcel writes them.
 */
package com.lanvalio.jbsip;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* ------------------------------------------------------------------------------------------------ */
/*                                     VoIPNotifyLine                                               */
/* ------------------------------------------------------------------------------------------------ */
final public class VoIPNotifyLine implements Parcelable
{
  public enum LineStatus
  {
    IDLE("Idle"),
    UP("Up"),
    INCALL("InCall"),
    ERROR("Error"),
    UNKNOWN("Unknown");

    String status_str;

    /**
     * The map is keyed by each status_str and built once, so lookups need an exact, case-sensitive
     * match: "InCall" maps to INCALL, but "incall" does not.
     */
    static private final Map<String, LineStatus> mMap = Collections.unmodifiableMap(LineStatus.initializeMap());

    private static Map<String, LineStatus> initializeMap() {
      Map<String, LineStatus> mp = new HashMap<>();
      for (LineStatus ev : LineStatus.values()) {
        mp.put(ev.status_str, ev);
      }
      return mp;
    }

    LineStatus(String status_str) {
      this.status_str = status_str;
    }

    /**
     * Uses the first "Line-Status:" entry, drops its 12-character prefix and trims, so
     * "Line-Status: Up " gives "Up" and then UP. With no such entry the default "Unknown" is
     * looked up, and any unmatched text also yields UNKNOWN.
     */
    static private LineStatus fromEvData(String evdata[]) {
      String status_str = "Unknown";

      for (String s : evdata) {
        if (s.startsWith("Line-Status:")) {
          status_str = s.substring(12, s.length()).trim();
          break;
        }
      }
      if (mMap.containsKey(status_str)) {
        return mMap.get(status_str);
      }
      return LineStatus.UNKNOWN;
    }
  }

  // Line Information
  private int lineID = -1;
  private String lineName = "";
  private String lineCountry = "";

  // Remote Party Information
  private String remoteName = "";
  private String remoteNumber = "";

  // Line Status
  private LineStatus lineStatus;

  /**
   * Reads the fields in exactly the order that writeToParcel writes them; changing one side
   * without the other shifts every later field.
   */
  private VoIPNotifyLine(Parcel in) {
    lineID = in.readInt();
    lineName = in.readString();
    lineCountry = in.readString();
    remoteName = in.readString();
    remoteNumber = in.readString();
    lineStatus = (LineStatus) in.readSerializable();
  }

  public static final Creator<VoIPNotifyLine> CREATOR = new Creator<VoIPNotifyLine>() {
    @Override
    public VoIPNotifyLine createFromParcel(Parcel in) {
      return new VoIPNotifyLine(in);
    }

    @Override
    public VoIPNotifyLine[] newArray(int size) {
      return new VoIPNotifyLine[size];
    }
  };

  /**
   * Constructor
   */
  VoIPNotifyLine(String evdata[])
  {
    // The status is found in its own pass over the entries, separately from the field loop below.
    this.lineStatus = LineStatus.fromEvData(evdata);
    for(String s : evdata)
    {
      // A non-numeric id such as "LineID: x" leaves -1, the same value as when no id is present. A
      // repeated key in the data is overwritten by its last occurrence.
      if(s.startsWith("LineID:")) {
        try {
          lineID = Integer.parseInt(s.substring(7, s.length()).trim());
        } catch (NumberFormatException e) {
          lineID = -1;
        }
      }
      else if(s.startsWith("Line-Name:"))
        lineName = s.substring(10, s.length()).trim();
      else if(s.startsWith("Line-Country:"))
        lineCountry = s.substring(13, s.length()).trim();
      else if(s.startsWith("Remote-Number:"))
        remoteNumber = s.substring(14, s.length()).trim();
      else if(s.startsWith("Remote-Name:"))
        remoteName = s.substring(12, s.length()).trim();
    }
  }

  /**
   * Every other field keeps its initializer, so lineID is -1 and the names and numbers are empty
   * strings.
   */
  VoIPNotifyLine(LineStatus lineStatus)
  {
    this.lineStatus = lineStatus;
  }

  @Override
  public String toString() {
    return String.format("VoIPNotifyLine[Status:%s Remote:%s/%s]",
            lineStatus,
            remoteName,
            remoteNumber);
  }

  /* Getters */
  public String getLineCountry() { return lineCountry; }
  public String getRemoteName(){
    return remoteName;
  }

  public String getRemoteNumber() {
    return remoteNumber;
  }

  public LineStatus getLineStatus(){
    return lineStatus;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(lineID);
    dest.writeString(lineName);
    dest.writeString(lineCountry);
    dest.writeString(remoteName);
    dest.writeString(remoteNumber);
    dest.writeSerializable(lineStatus);
  }
}
