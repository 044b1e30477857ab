/*
 * HandlerThread that sets a volatile flag as soon as its run method begins, so another thread can
 * poll isStarted before building a Handler on its looper.
 */
package com.lanvalio.jbsip;

import android.os.HandlerThread;

import com.lanvalio.appkit.Log;

final class VoIPServiceHandlerThread extends HandlerThread {
    private volatile boolean isStarted = false;

    VoIPServiceHandlerThread(final String s, int priority) {
        super(s, priority);
    }

    @Override
    public void run() {
        Log.i("VoIPServiceHandlerThread", "Running...");
        this.isStarted = true;
        super.run();
    }

    boolean isStarted() {
        return this.isStarted;
    }
}
