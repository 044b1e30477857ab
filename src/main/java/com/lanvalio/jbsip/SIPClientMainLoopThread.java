/*
 * Runs the native SIP stack on its own thread. run initializes it with the stored directory,
 * version, interface and logging flag, then blocks in the native main loop until that call
 * returns. isStarted is true only while the loop call is in progress. quit signals the native loop
 * to stop and waits for the thread to end.
 */
package com.lanvalio.jbsip;

import com.lanvalio.appkit.Log;

class SIPClientMainLoopThread extends Thread {

  private final String mRootDir;

  private final String mSoftwareVersion;

  private final String mNetInterface;

  private final boolean mCLogging;

  /**
   * volatile so threads calling isStarted see the values written by run.
   */
  private volatile boolean isStarted = false;

  /**
   * rootDir SIP Client config Directory
   * versionName Software version
   */
  SIPClientMainLoopThread(String rootDir, String versionName, String netInterface, boolean cLogging) {
    super("VoIPService-Baresip");

    this.mRootDir = rootDir;
    this.mCLogging = cLogging;
    this.mNetInterface = netInterface;
    this.mSoftwareVersion = versionName;
  }

  @Override
  public void run() {

    final int errno = Baresip.init(mRootDir, mSoftwareVersion, mNetInterface, mCLogging);

    if (errno != 0) {
      Log.e(
          "VoIPService-Baresip",
          "Error while initializing SIP stack: " + Baresip.strerror(errno));

      // A failed init ends the whole process, so isStarted never becomes true on that path.
      System.exit(0);
      return;
    }

    isStarted = true;
    final int errno2 = Baresip.loop();
    isStarted = false;

    Log.i("VoIPService-Baresip", "MainLoop EXIT... - Return code: " + errno2 + ":" + Baresip.strerror(errno2));
  }

  boolean isStarted() {
    return isStarted;
  }

  synchronized void quit() {

    Log.i("VoIPService-Baresip", "Request Quit SIPClientMainLoopThread...");

    Baresip.quit();

    try {
      // Waits for run to return after the native loop stops; an interrupt is swallowed, so quit
      // may return earlier.
      join();
    } catch (InterruptedException e) {
    }
  }
}
