/*
 * Holds a missed-call notification: a waiting flag and counts of new and old missed calls. The
 * array constructor takes event data that is already split into entries, starts with the flag
 * false and both counts at zero, and overwrites them from "Missed-Calls-Waiting:" and
 * "Missed-Calls:" entries. The parcel constructor and writeToParcel move the three fields in the
 * same order.
 */
package com.lanvalio.jbsip;

import android.os.Parcel;
import android.os.Parcelable;

/* ------------------------------------------------------------------------------------------------ */
/*                                     VoIPBaresipMissedCall                                        */
/* ------------------------------------------------------------------------------------------------ */
public class VoIPNotifyMissedCall implements Parcelable
{
  private boolean MissedCallsWaiting;
  private int NrNewMissed;
  private int NrOldMissed;

  private VoIPNotifyMissedCall(Parcel in) {
    MissedCallsWaiting = in.readByte() != 0;
    NrNewMissed = in.readInt();
    NrOldMissed = in.readInt();
  }

  public static final Creator<VoIPNotifyMissedCall> CREATOR = new Creator<VoIPNotifyMissedCall>() {
    @Override
    public VoIPNotifyMissedCall createFromParcel(Parcel in) {
      return new VoIPNotifyMissedCall(in);
    }

    @Override
    public VoIPNotifyMissedCall[] newArray(int size) {
      return new VoIPNotifyMissedCall[size];
    }
  };
  /* Constructor: Convert the event data into a MissedCall Event */
  VoIPNotifyMissedCall(String evdata[])
  {
    this.MissedCallsWaiting = false;
    this.NrNewMissed = this.NrOldMissed = 0;

    for(String s : evdata){
      // Only a trimmed value of exactly "yes" sets the flag; any other text leaves it false.
      if(s.startsWith("Missed-Calls-Waiting:"))
        this.MissedCallsWaiting = s.substring(21, s.length()).trim().equals("yes");
      else if(s.startsWith("Missed-Calls:")) {
        // For the value "Missed-Calls: 2/5", the entry is trimmed to "2/5" and split on '/', which
        // gives a new count of 2 and an old count of 5. For "1/2/3", parts after the second are
        // ignored.
        String n[] = s.substring(13, s.length()).trim().split("[/]");
        if (n.length >= 2) {
          try {
            // Both parts are parsed before either field is assigned, so "3/x" keeps both counts at
            // zero instead of storing only 3. Spaces inside the value also fail to parse: "2 / 5"
            // splits into "2 " and " 5", so the counts stay zero.
            int newMissed = Integer.parseInt(n[0]);
            int oldMissed = Integer.parseInt(n[1]);
            this.NrNewMissed = newMissed;
            this.NrOldMissed = oldMissed;
          } catch (NumberFormatException e) {
            // Keep the default counts when the value is not a number pair
          }
        }
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (MissedCallsWaiting ? 1 : 0));
    dest.writeInt(NrNewMissed);
    dest.writeInt(NrOldMissed);
  }
}
