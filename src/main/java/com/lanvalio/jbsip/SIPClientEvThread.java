/*
 * Background reader that pulls event messages from the native SIP stack through Baresip.read,
 * decodes each one as UTF-8 and posts it to the VoIPServiceHandler. A non-positive read or an
 * EV=EXIT message ends the loop and posts an exit notice. EV=UIFD_CLOSE ends it without one. quit
 * asks the native side to stop waiting, then blocks until this thread finishes.
 */
package com.lanvalio.jbsip;

import com.lanvalio.appkit.Log;

import java.io.UnsupportedEncodingException;

class SIPClientEvThread extends Thread {

  private final VoIPServiceHandler mVoIPServiceHandler;

  SIPClientEvThread(VoIPServiceHandler handler) {
    super("VoIPService-SIPClientEvThread");

    mVoIPServiceHandler = handler;
  }

  @Override
  public void run() {

    Log.i("VoIPService-SIPClientEvThread", "Start listening SIP Client events...");

    byte[] buffer = new byte[8192];
    int recvLen;

    // Wait before listening for events
    try {
      // An interrupt during this delay ends the thread without posting an exit notice.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      Log.w(
          "VoIPService-SIPClientEvThread", "SIPClient thread interrupted! while starting!");
      return;
    }

    try {

      while (true) {

        // read returns the message length, so only the first recvLen bytes of the reused buffer
        // are decoded.
        recvLen = Baresip.read(buffer, buffer.length);

        // Also an interrupt point: an interrupt here leaves through the outer catch without an
        // exit notice.
        Thread.sleep(10);

        if (recvLen <= 0) {
          Log.w(
              "VoIPService-SIPClientEvThread",
              "SIPClient event Loop exit! - Bytes read: " + recvLen);
          onSIPClientEvExit();
          break;
        }

        String evString;

        try {
          evString = new String(buffer, 0, recvLen, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          Log.w(
              "VoIPService-SIPClientEvThread",
              "Error while converting received bytes from SIPClient");
          continue;
        }

        // Matching is by substring, so a message holding either marker anywhere ends the loop and
        // is not posted to the handler.
        if (evString.contains("EV=EXIT")) {
          Log.i("VoIPService-SIPClientEvThread", "SIPClient event loop exit event received");
          onSIPClientEvExit();
          break;
        } else if (evString.contains("EV=UIFD_CLOSE")) {
          Log.i("VoIPService-SIPClientEvThread", "Request to stop listening events...");
          break;
        }

        mVoIPServiceHandler.postVoIPClientEvThreadData(evString);
      }

    } catch (InterruptedException e) {
      Log.w("VoIPService-SIPClientEvThread", "SIPClient thread interrupted!");
    }
  }

  private void onSIPClientEvExit() {
    mVoIPServiceHandler.postVoIPClientEvThreadExit();
  }

  synchronized void quit() {

    Log.i("VoIPService-SIPClientEvThread", "Request Quit SIPClientEvThread...");

    Baresip.stopListenUIFD();

    try {
      // Waits for run to return; calling quit from this thread itself would wait forever. An
      // interrupt is swallowed, so quit can return before the thread ends.
      join();
    } catch (InterruptedException e) {
    }
  }
}
