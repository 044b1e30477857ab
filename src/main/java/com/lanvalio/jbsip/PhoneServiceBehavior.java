/*
 * Base for pluggable phone-service logic that holds the Android context and the controller it
 * calls back into, and declares the lifecycle, network and VoIP account events a subclass must
 * handle. Two hooks have defaults: the outgoing-call hook returns false and the foreground hook
 * does nothing, so subclasses override them only when needed.
 */
package com.lanvalio.jbsip;

import android.content.Context;

public abstract class PhoneServiceBehavior {

  protected final Context mContext;

  protected final PhoneServiceController mPhoneService;

  public PhoneServiceBehavior(Context context, PhoneServiceController controller) {
    this.mContext = context;
    this.mPhoneService = controller;
  }

  public abstract void onDestroy();

  public abstract void onPhoneServiceBooted();

  public abstract void onNetworkConnected(String networkType);

  public abstract void onNetworkDisconnected();

  public abstract void onVoIPServiceDisconnected();

  public abstract void onVoIPServiceExit();

  public abstract void onVoIPAccountRegisterEvent(VoIPAccount account, VoIPClientEv event);

  public abstract void onVoIPAccountCallEvent(VoIPAccount account, VoIPClientEv event);

  public abstract void onVoIPAccountRemovedNotify(VoIPAccount account);

  public abstract void onVoIPAccountLineStatusNotify(VoIPAccount account, VoIPNotifyLine line);

  public abstract void onVoIPAccountResetTransportError(VoIPAccount account);

  public boolean onOutgoingVoIPAccountCall(VoIPAccount account, String phoneNumber) {
    return false;
  }

  public void onEnterForeground() {}
}
