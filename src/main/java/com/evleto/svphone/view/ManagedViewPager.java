/*
 * Wraps ViewPager with a paging flag and a main-thread event channel. While paging is disabled
 * both touch entry points return false without reaching the superclass, so swipes neither start
 * nor continue a page change. Separately, postPasteHeaderStatusText queues a header status text on
 * a dispatcher bound to the main Looper, and when that message is handled the registered
 * PagingListener instances are offered the text in turn until one returns true. PagingController
 * describes the calls a hosted page can make back into its container.
 */
package com.evleto.svphone.view;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanvalio.appkit.GenericEventDispatcher;
import com.lanvalio.appkit.GenericEventListener;
import com.lanvalio.appkit.UIBase;

/**
 * Provides a thin {@link android.support.v4.view.ViewPager} wrapper to allow its subclasses able
 * to enable or disable paging as desired.
 */


public class ManagedViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    /**
     * Built on the main Looper in the constructor, so its messages, and therefore the listener
     * callbacks, are handled on the main thread whichever thread posted the text.
     */
    private final ManagedViewPagerDispatcher mDispatcher;

    public ManagedViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.mDispatcher = new ManagedViewPagerDispatcher(Looper.getMainLooper());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The && short-circuits: with paging off the event is reported unhandled and the
        // superclass never tracks it.
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Returning false here means the pager never steals a gesture from its pages, so the pages
        // still receive their own touch events while paging is off.
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void registerListener(final PagingListener listener) {
        this.mDispatcher.register(listener);
    }

    public void unregisterListener(final PagingListener listener) {
        this.mDispatcher.unregister(listener);
    }

    /**
     * Only queues the text; listeners are called later, when the main Looper handles the message.
     */
    public void postPasteHeaderStatusText(final String text) {
        this.mDispatcher.postPasteHeaderStatusText(text);
    }

    public void setPagingEnabled(final boolean enabled) {
        // Only changes the flag; both touch overrides read it on each event.
        this.isPagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return this.isPagingEnabled;
    }

    /**
     * Defines an interface for fragment managed by the {@link ManagedViewPager} having the need to
     * interact within the ViewPager.
     */

    public interface PagingController {

        void clearHeaderStatus();

        void setHeaderStatusText(String text);

        void setHeaderStatusText(String text, OnClickListener clickListener,
                                 OnLongClickListener longClickListener);

        void setHeaderStatusText(String text, final int textColorRes,
                                 OnClickListener clickListener,
                                 OnLongClickListener longClickListener);

        void setHeaderStatusInfo(final int drawableRes,
                                 final int descriptionRes,
                                 final int colorRes,
                                 final OnClickListener clickListener,
                                 final OnLongClickListener longClickListener);

        void registerListener(PagingListener listener);

        void unregisterListener(PagingListener listener);

        void setPagingEnabled(boolean enabled);

        UIBase getUIBaseParent();
    }

    /**
     * Listener notified when a header status text is posted; returning <code>true</code> stops
     * the notification of the remaining listeners.
     */

    public interface PagingListener extends GenericEventListener {

        boolean onPasteHeaderStatusText(final String headerStatusText);
    }

    private static class ManagedViewPagerDispatcher
        extends GenericEventDispatcher<GenericEventListener> {

        /**
         * The only message type handled; handleMessage ignores any other what value.
         */
        private static final int MSG_PASTE_HEADER_TEXT = 0;

        ManagedViewPagerDispatcher(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message message) {
            switch (message.what) {
                case MSG_PASTE_HEADER_TEXT:
                    // Casts obj back to String, matching the text that postPasteHeaderStatusText
                    // hands to postEvent.
                    final String headerStatusText = (String) message.obj;
                    onNotifyPastHeaderStatus(headerStatusText);
                    break;
                default:
                    break;
            }
        }

        private void postPasteHeaderStatusText(final String headerStatusText) {
            this.postEvent(MSG_PASTE_HEADER_TEXT, headerStatusText);
        }

        private void onNotifyPastHeaderStatus(final String headerStatusText) {

            // Holds the listener collection's lock for the whole walk, so every listener callback
            // runs while that lock is held.
            synchronized(this.mListeners) {

                for(final GenericEventListener l : this.mListeners) {
                    // Listeners that are not PagingListener are skipped; the first PagingListener
                    // returning true claims the text and the rest are not called, e.g. with
                    // listeners A returning false, B returning true, then C, only A and B see it.
                    if(l instanceof PagingListener &&
                       ((PagingListener) l).onPasteHeaderStatusText(headerStatusText)) {

                        break;
                    }
                }
            }
        }
    }
}
