/*
 * A base Handler that keeps a set of listeners and turns posted message ids into callbacks on the
 * looper it was built with. Subclasses implement handleMessage to map ids to listener calls. The
 * postEvent and clearEvents variants queue or drop messages by id and optional payload. The set
 * keeps insertion order and ignores duplicates, so the first registration fixes a listener's place
 * in notification order.
 */
package com.lanvalio.appkit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class for exchanging events between the application and listeners for other system events.
 *
 * @see {@link GenericEventListener}.
 */
@Keep
public abstract class GenericEventDispatcher<T extends GenericEventListener> extends Handler {

    /**
     * Each add or remove is synchronized, but code that iterates over the set must hold its lock
     * by hand.
     */
    protected final Set<T> mListeners = Collections.synchronizedSet(new LinkedHashSet<T>());

    /**
     * Binds to the looper of the thread that calls the constructor.
     */
    public GenericEventDispatcher() {
        super();
    }

    public GenericEventDispatcher(Looper looper) {
        super(looper);
    }

    @Override
    public abstract void handleMessage(Message msg);

    /**
     * null is ignored, and registering an existing listener again leaves the set unchanged.
     */
    public void register(T listener) {
        if (listener == null)
            return;
        mListeners.add(listener);
    }

    public void unregister(T listener) {
        if (listener == null)
            return;
        mListeners.remove(listener);
    }

    public void postEvent(int msgId, Object obj) {
        sendMessage(obtainMessage(msgId, obj));
    }

    public void postEvent(int msgId, Object obj, long delayMillis) {
        sendMessageDelayed(obtainMessage(msgId, obj), delayMillis);
    }

    public void postEvent(int msgId) {
        sendEmptyMessage(msgId);
    }

    public void postEvent(int msgId, long delayMillis) {
        sendEmptyMessageDelayed(msgId, delayMillis);
    }

    /**
     * A null token removes every pending callback and message on this handler, whatever its id.
     */
    public void clearAllEvents() {
        removeCallbacksAndMessages(null);
    }

    public void clearEvents(int msgId) {
        removeMessages(msgId);
    }

    /**
     * Removes only the pending messages with this id whose payload matches obj.
     */
    public void clearEvents(int msgId, Object obj) {
        removeMessages(msgId, obj);
    }
}
