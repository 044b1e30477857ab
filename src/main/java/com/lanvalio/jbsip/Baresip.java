package com.lanvalio.jbsip;

import android.support.annotation.Keep;

/**
 * Baresip
 *
 * JNI bindings
 */
@Keep
final class Baresip {

  static {

    // Loaded before baresip so they are already in the process when it loads; keep baresip last.
    // @Keep preserves the native method names that JNI binding depends on.
    System.loadLibrary("webrtc");

    System.loadLibrary("OpenSLES");

    System.loadLibrary("crypto-nvx");
    System.loadLibrary("ssl-nvx");

    // Load BareSIP Library
    System.loadLibrary("baresip");
  }

  /**
   * Initialize baresip
   *
   * @param rootDir baresip config directory
   * @param versionName app version
   * @param ifName network interface
   * @param cLogging enable logging from C threads
   * @return error code, 0 on success
   */
  static native int init(String rootDir, String versionName, String ifName, boolean cLogging);

  /**
   * Run baresip main loop
   */
  static native int loop();

  /**
   * Stop baresip main loop
   */
  static native void quit();

  static native void unregister();

  static native void reregister();

  /**
   * Read and wait for IPC command messages
   *
   * @param buffer     Buffer to hold returned message
   * @param bufferSize Size of buffer
   * @return Length of message in buffer, or a value of 0 or less when reading stops
   */
  static native int read(byte[] buffer, int bufferSize);

  /**
   * Stop waiting for IPC commands
   */
  static native void stopListenUIFD();

  /**
   * Execute a IPC command
   *
   * @param cmdStr command string
   */
  static native void cmd(String cmdStr);

  /**
   * Get error string for an error code
   *
   * @param errno an error code
   * @return error string in {@link java.lang.String}
   */
  static native String strerror(int errno);

  static native String getArch();
}
