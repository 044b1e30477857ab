package com.evleto.svphone.view;

import com.lanvalio.appkit.UIBase;

/**
 * Notified of call lifecycle changes. Release by the remote peer and release in general are
 * separate callbacks, so they can be handled differently.
 */
public interface UICallManager {
    /**
     * Invoked when an outgoing call is being placed.
     *
     * @param callee The callee name.
     * @param number The call number being dialed.
     * @param isVideo <code>true</code> if call is a video call, <code>false</code> otherwise.
     */

    void onCallOutgoing(String callee, String number, boolean isVideo);

    /**
     * Invoked when the call instance has been released by the remote peer.
     *
     * @param callController The call interface.
     */

    void onCallPeerRelease(UIBase callController);

    /**
     * Invoked when the call is released.
     *
     * @param callController The controlling call interface.
     */

    void onCallRelease(final UIBase callController);

}
