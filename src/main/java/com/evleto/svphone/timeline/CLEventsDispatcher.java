/*
 * Carries call-log events to one registered listener on the thread of the given Looper. Each post
 * method drops any still-queued message of its own kind before sending, so bursts collapse into
 * the latest one. handleMessage reads the listener under the lock, discards messages when none is
 * registered, and maps each message code to one listener callback.
 */
package com.evleto.svphone.timeline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvalio.appkit.Log;

class CLEventsDispatcher extends Handler
	{
	private final static String	DTAG						= "CLEventsDispatcher";

	/**
	 * Message codes; each post method removes only queued messages with its own code.
	 */
	private final static int		MSG_CALLLOGS_FETCHED	= 0x00;
	private final static int		MSG_CALLLOG_CHANGED		= 0x01;
	private final static int		MSG_SECTIONS_COMPUTED	= 0x02;
	private final static int		MSG_CALLLOGS_CLEARED	= 0x03;

	private final CLCache					mCLCache;

	private EventsManager.CallLogsChangeListener	mCallLogsChangeListener	= null;

	CLEventsDispatcher(final Looper looper, final CLCache cache)
		{
		super(looper);
		mCLCache = cache;
		}

	/**
	 * Only one listener is held; registering replaces the previous one.
	 */
	synchronized void registerListener(final EventsManager.CallLogsChangeListener listener)
		{
		mCallLogsChangeListener = listener;
		}

	synchronized void unregisterListener()
		{
		mCallLogsChangeListener = null;
		}

	void postCLFetched(final int added)
		{
		// Only the latest count reaches the listener: posts of 5 then 8 before handling deliver
		// only 8. The int is boxed into msg.obj.
		removeMessages(MSG_CALLLOGS_FETCHED);
		sendMessage(obtainMessage(MSG_CALLLOGS_FETCHED, added));
		}

	void postCLChanged(final int index)
		{
		removeMessages(MSG_CALLLOG_CHANGED);
		sendMessage(obtainMessage(MSG_CALLLOG_CHANGED, index));
		}

	void postSectionsComputed()
		{
		removeMessages(MSG_SECTIONS_COMPUTED);
		sendEmptyMessage(MSG_SECTIONS_COMPUTED);
		}

	void postCLCleared()
		{
		removeMessages(MSG_CALLLOGS_CLEARED);
		sendEmptyMessage(MSG_CALLLOGS_CLEARED);
		}

	@Override
	public void handleMessage(final Message msg)
		{
		final EventsManager.CallLogsChangeListener listener;
		// The listener is read under the lock and then called outside it, so callbacks run without
		// holding the dispatcher's monitor.
		synchronized (this)
			{
			listener = mCallLogsChangeListener;
			}
		if (listener == null)
			{
			// Messages that arrive with no listener are discarded, not kept for later.
			return;
			}

		switch (msg.what)
			{
		case MSG_CALLLOGS_FETCHED:
			Log.i(DTAG, "Call logs fetched - Notifying listener");
			final int added = (Integer) msg.obj;
			// The loaded range reported to the listener always starts at 0.
			listener.onCallLogsLoaded(0, added);
			break;

		case MSG_CALLLOG_CHANGED:
			final int updated = (Integer) msg.obj;
			listener.onCallEntryChanged(updated);
			break;

		case MSG_SECTIONS_COMPUTED:
			Log.i(DTAG, "Sections Computed - Notifying listener");
			// Passes the cache's own section list, not a copy.
			listener.onEventSectionsComputed(mCLCache.getEventsSections());
			break;

		case MSG_CALLLOGS_CLEARED:
			Log.i(DTAG, "Call logs cleared - Notifying listener");
			listener.onCallLogsCleared();
			break;

		default:
			break;
			}

		}
	}
