package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric SDK (crash reporting), which is not available: a kit records nothing.
 */
public abstract class Kit {
}
