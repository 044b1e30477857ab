/*
 * Callbacks through which UICallController reports the user's call requests, each carrying the tag
 * set on the controller.
 */
package com.evleto.svphone.view;

public interface UICallControllerListener {
    void onMute(Object tag, boolean muted);

    void onPause(Object tag, boolean paused);

    void onAccept(Object tag);

    void onRelease(Object tag);

    void onDecline(Object tag);

    void onShowDigits(Object tag, boolean show);

    void onDTMF(Object tag, CharSequence digits);

}
