/*
 * Holds a message-waiting notification: a waiting flag, an account string and read and unread
 * counts. The array constructor takes event data that is already split into entries, starts from
 * defaults and sets the flag and the account from "Messages-Waiting:" and "Message-Account:"
 * entries. The parcel constructor and writeToParcel move the four fields in the same fixed order.
 */
package com.lanvalio.jbsip;

import android.os.Parcel;
import android.os.Parcelable;

/* ------------------------------------------------------------------------------------------------ */
/*                                     VoIPBaresipMWI                                               */
/* ------------------------------------------------------------------------------------------------ */
public class VoIPNotifyMWI implements Parcelable
{
  private boolean MessagesWaiting;
  private String MessageAccount;
  private int NrReadMessages;
  private int NrUnreadMessages;

  /**
   * The read order must match writeToParcel: the flag byte, the account, then the read count and
   * the unread count.
   */
  private VoIPNotifyMWI(Parcel in) {
    MessagesWaiting = in.readByte() != 0;
    MessageAccount = in.readString();
    NrReadMessages = in.readInt();
    NrUnreadMessages = in.readInt();
  }

  public static final Creator<VoIPNotifyMWI> CREATOR = new Creator<VoIPNotifyMWI>() {
    @Override
    public VoIPNotifyMWI createFromParcel(Parcel in) {
      return new VoIPNotifyMWI(in);
    }

    @Override
    public VoIPNotifyMWI[] newArray(int size) {
      return new VoIPNotifyMWI[size];
    }
  };
  /* Constructor: Convert event data to MWI event */
  VoIPNotifyMWI(String evdata[])
  {
    // Defaults apply when an entry is absent, so data with no matching key gives no waiting
    // messages, an empty account and zero counts.
    this.MessagesWaiting = false;
    this.MessageAccount = "";
    this.NrReadMessages = this.NrUnreadMessages = 0;

    for(String s : evdata)
    {
      // Only the exact lowercase text "yes" after trimming sets the flag, so "Yes" or "1" both
      // leave it false.
      if(s.startsWith("Messages-Waiting:"))
        this.MessagesWaiting = s.substring(17, s.length()).trim().equals("yes");
      else if(s.startsWith("Message-Account:"))
        this.MessageAccount = s.substring(16, s.length()).trim();
      else if(s.startsWith("Voice-Message:")){
        // Voice-Message counts are not parsed
      }
    }
  }

  /* Getters */
  public boolean MessagesWaiting(){ return this.MessagesWaiting; }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte((byte) (MessagesWaiting ? 1 : 0));
    dest.writeString(MessageAccount);
    dest.writeInt(NrReadMessages);
    dest.writeInt(NrUnreadMessages);
  }
}
