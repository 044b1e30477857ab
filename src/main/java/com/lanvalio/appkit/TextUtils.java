package com.lanvalio.appkit;

import android.util.Patterns;

/**
 * Text checks.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * @return true when the text is an e-mail address; false for null.
     */
    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
