package com.lanvalio.appkit;

import android.support.annotation.Keep;

/**
 * User feedback event listener.
 *
 * @see {@link DebugFeedbackErrorListener}
 */
@Keep
public interface DebugFeedbackEventListener extends DebugFeedbackErrorListener, GenericEventListener {

    /**
     * Indicates that the user feedback mail has been successfully handed over to SMTP server.
     */
    void onFeedbackMailSent();
}
