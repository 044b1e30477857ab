/*
 * Callback interface for the connection, disconnection and exit notices and for account call,
 * NOTIFY, registration and reset-transport-error events; account events pass the VoIPAccount and,
 * except resets, its event.
 */
package com.lanvalio.jbsip;

import android.os.IBinder;

import com.lanvalio.appkit.GenericEventListener;

public interface VoIPServiceListener extends GenericEventListener {

    void onConnected(IBinder service);

    void onDisconnected();

    void onServiceExit();

    void onVoIPAccountCallEvent(VoIPAccount account, VoIPClientEv event);

    void onVoIPAccountNotifyEvent(VoIPAccount account, VoIPClientEv event);

    void onVoIPAccountRegisterEvent(VoIPAccount account, VoIPClientEv event);

    void onVoIPAccountResetTransportError(VoIPAccount account);
}
