package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (crash reporting), which is not available: it starts nothing and
 * sends nothing anywhere.
 */
public final class Fabric {

    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
