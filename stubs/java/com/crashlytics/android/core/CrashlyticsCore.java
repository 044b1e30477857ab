package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics core kit: it records nothing.
 */
public class CrashlyticsCore extends Kit {

    public static class Builder {
        public Builder listener(CrashlyticsListener listener) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
