package com.lanvalio.appkit;

import android.support.annotation.Keep;

/**
 * URL upload failures also arrive here, reported as onFeedbackMailConnectTimeout.
 */
@Keep
public interface DebugFeedbackErrorListener extends GenericEventListener {

    /**
     * Indicates that the user feedback could not reach the mail server or feedback URL.
     */
    void onFeedbackMailConnectTimeout();

    /**
     * Indicates that something went wrong while sending user feedback through SMTP.
     */
    void onFeedbackMailError();
}
