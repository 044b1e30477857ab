/*
 * A Handler that works on the call-log cache one message at a time on the looper it is given. Its
 * jobs are loading entries for a registration, adding newly fetched entries to the front, matching
 * numbers against device contacts, and grouping cached entries into timeline sections. Callers
 * queue work through the post methods, and handleMessage sends each message to a worker. Each
 * worker changes the shared CLCache and then notifies the CLEventsDispatcher. A successful load
 * marks sections pending, posts the count, recomputes sections, then matches contacts. Section
 * computation also schedules itself again for the next local midnight.
 */
package com.evleto.svphone.timeline;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.permissions.PermissionUtils;
import com.evleto.svphone.CLentry;
import com.evleto.svphone.R;
import com.evleto.svphone.telephony.VBPhoneUtils;
import com.evleto.svphone.telephony.VBRegistration;
import com.evleto.svphone.telephony.VBRegistrationManager;
import com.evleto.svphone.timeline.EventsManager.EventSection;
import com.evleto.svphone.timeline.EventsManager.EventSectionType;
import com.evleto.svphone.util.text.names.HumanNameParser;
import com.evleto.svphone.util.text.names.Name;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Messages run on the looper passed to the constructor. onSetVBRegistration also locks the cache
 * while it replaces the registration and list.
 */
class CLEventsTask extends Handler {

	private static final String DTAG = "CLEventsTask";

	/**
	 * Manual and midnight recomputes do the same work but use separate codes. That way
	 * removeMessages for one never cancels a pending request of the other.
	 */
	private static final int MSG_CLEVENT_CALLLOGS_FETCHED = 0;
	private static final int MSG_CLEVENT_COMPUTE_SECTIONS = 1;
	private static final int MSG_CLEVENT_CALLLOGS_CLEAR = 2;
	private static final int MSG_CLEVENT_SET_VBREGISTRATION = 3;
	private static final int MSG_CLEVENT_PHONEBOOK_MATCH = 4;
	private static final int MSG_CLEVENT_DAILY_COMPUTE_SECTIONS = 5;

	/**
	 * Prints the full month name for month section titles. Its first letter is uppercased where it
	 * is used.
	 */
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMMM");

	private final VBPhoneUtils mVBPhoneUtils;
	private final CLEventsDispatcher mDispatcher;
	private final ContentResolver mContentResolver;
	private final Context mContext;
	private final CLCache mCLCache;
	private final VBRegistrationManager mVBRegistrationManager;
	private final HumanNameParser mHumanNameParser = new HumanNameParser();

	/**
	 * Contact lookup columns; onPhonebookMatch reads them by column name, so their order here does
	 * not matter.
	 */
	private final String[] PROJECTION = new String[]{
			"_id", "display_name", "type", "label"
	};

	private PermissionUtils mPermissionUtils;

	CLEventsTask(
			@NonNull final Looper looper,
			@NonNull final Context context,
			@NonNull final CLCache callLogsCache,
			@NonNull final CLEventsDispatcher dispatcher
	) {
		super(looper);
		// The application context is kept so the handler does not hold on to the caller's context.
		mContext = context.getApplicationContext();
		mCLCache = callLogsCache;
		mDispatcher = dispatcher;
		mVBPhoneUtils = VBPhoneUtils.getInstance(mContext);
		mContentResolver = mContext.getContentResolver();
		mVBRegistrationManager = VBRegistrationManager.getInstance(mContext);
		mPermissionUtils = PermissionUtils.getInstance(mContext);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(@Nullable final Message msg) {

		if (msg == null) {
			Log.i(DTAG, "Received null message");
			return;
		}

		final int what = msg.what;
		switch (what) {
			case MSG_CLEVENT_CALLLOGS_FETCHED:
				// obj is the list passed to postCLFetched, so this unchecked cast relies on only
				// that method sending this code.
				onCLFetched((List<CLentry>) msg.obj);
				break;
			case MSG_CLEVENT_COMPUTE_SECTIONS:
			case MSG_CLEVENT_DAILY_COMPUTE_SECTIONS:
				onCLSectionCompute();
				break;
			case MSG_CLEVENT_CALLLOGS_CLEAR:
				mCLCache.clear();
				mDispatcher.postCLCleared();
				break;
			case MSG_CLEVENT_SET_VBREGISTRATION:
				onSetVBRegistration((VBRegistration)msg.obj);
				break;
			case MSG_CLEVENT_PHONEBOOK_MATCH:
				onPhonebookMatch(mCLCache.getList());
				break;
			default:
				Log.i(DTAG, "Unknown message received: " + what);
		}
	}

	void postCLFetched(@NonNull final List<CLentry> callLogs) {
		// Unlike the other post methods, earlier messages are not removed first, because each
		// message carries its own batch of entries.
		this.sendMessage(this.obtainMessage(MSG_CLEVENT_CALLLOGS_FETCHED, callLogs));
	}

	void postComputeCLSections() {
		// Removing first merges repeated requests into a single pending recompute.
		this.removeMessages(MSG_CLEVENT_COMPUTE_SECTIONS);
		this.sendEmptyMessage(MSG_CLEVENT_COMPUTE_SECTIONS);
	}

	private void postDailyComputeCLSections(final long delay) {
		this.removeMessages(MSG_CLEVENT_DAILY_COMPUTE_SECTIONS);
		this.sendEmptyMessageDelayed(MSG_CLEVENT_DAILY_COMPUTE_SECTIONS, delay);
	}

	void postClearCL() {
		this.removeMessages(MSG_CLEVENT_CALLLOGS_CLEAR);
		this.sendEmptyMessage(MSG_CLEVENT_CALLLOGS_CLEAR);
	}

	/**
	 * A null registration is allowed; it empties the cache without loading anything.
	 */
	void postSetVBRegistration(@Nullable final VBRegistration vbr) {
		this.removeMessages(MSG_CLEVENT_SET_VBREGISTRATION);
		this.sendMessage(this.obtainMessage(MSG_CLEVENT_SET_VBREGISTRATION, vbr));
	}

	void postPhonebookMatchCLEntries() {
		this.removeMessages(MSG_CLEVENT_PHONEBOOK_MATCH);
		this.sendEmptyMessage(MSG_CLEVENT_PHONEBOOK_MATCH);
	}

	/**
	 * Builds up to two uppercase initials from the parsed name. For example, first "ada" and last
	 * "lovelace" give "AL". If parsing throws, both names stay empty and the avatar is set to "".
	 */
	private void computeAvatar(@NonNull final CLentry callLog) {
		String avatar = "";
		String firstName = "";
		String lastName = "";

		try {
			final Name humanName = mHumanNameParser.parse(callLog.name());
			firstName = humanName.getFirstName();
			lastName = humanName.getLastName();
		}
		catch (final Throwable t) { }

		if (firstName != null && !firstName.isEmpty()) {
			avatar = firstName.substring(0, 1).toUpperCase();
		}

		if (lastName != null && !lastName.isEmpty()) {
			avatar += lastName.substring(0, 1).toUpperCase();
		}

		callLog.setAvatar(avatar);
	}

	/**
	 * Replaces the cache with every stored entry for the registration's baseuuid.
	 */
	private void onSetVBRegistration(@Nullable final VBRegistration vbr) {
		Log.i(DTAG, "Request to use in CL cache VBRegistration " + vbr);

		final boolean wasEmpty = mCLCache.isEmpty();
		mCLCache.clear();
		// A cleared event is sent only if the cache held entries, so loading into an empty cache
		// sends no needless clear.
		if (!wasEmpty) {
			mDispatcher.postCLCleared();
		}

		// Load cache with call logs, if possible
		List<CLentry> entries;
		// Setting the registration and the list under the cache lock lets code that synchronizes
		// on the cache see both change together.
		synchronized (mCLCache) {
			mCLCache.setVBRegistration(vbr);

			// Invalid VBR
			if (vbr == null) {
				Log.i(DTAG, "Null VBRegistration - CL cache empty now");
				// With a null registration the cache stays empty and no fetched, section or
				// matching work follows.
				return;
			}

			entries = CLentry.listAll(vbr.baseuuid());
			mCLCache.setList(entries);

			Log.i(DTAG, "Loaded CL cache SZ " + mCLCache.size());
		}

		mCLCache.setSectionComputePending(true);
		mDispatcher.postCLFetched(entries.size());
		onCLSectionCompute();
		// Matching runs last, so each contact-driven change is reported against positions that are
		// already loaded.
		onPhonebookMatch(entries);
	}

	/**
	 * Expects callLogs ordered newest first, because they are inserted at position 0.
	 */
	private void onCLFetched(@NonNull final List<CLentry> callLogs) {
		Log.i(DTAG, "Loading into cache fetched CL - SZ " + callLogs.size());

		if (mCLCache.isEmpty()) {

			// When the cache is empty, the first entry's VB UUID picks the registration. The cache
			// is then filled with every stored entry for it, not just this batch.
			final String baseUUID = callLogs.get(0).getVBUUID();
			final VBRegistration vbRegistration = mVBRegistrationManager.getVBRegistration(baseUUID);

			if (vbRegistration == null) {
				Log.w(DTAG, "Request to add to CL cache on null VB");
				return;
			}

			mCLCache.setVBRegistration(vbRegistration);
			mCLCache.setList(CLentry.listAll(baseUUID));
		}
		else {
			mCLCache.addAll(0, callLogs);
		}

		// The newest entry is at position 0
		mCLCache.setSectionComputePending(true);
		// Read only to log the latest timestamp.
		final CLentry mostRecentEntry = mCLCache.get(0);
		if (mostRecentEntry == null) {
			Log.w(DTAG, "[BUG] call logs cache should not be empty at this point");
			return;
		}

		final long lastEventTimeStamp = mostRecentEntry.getTimestamp();
		Log.i(DTAG, "Latest CL fetched date " + new DateTime(lastEventTimeStamp));

		Log.i(DTAG, "End of cache Load - SZ " + callLogs.size());

		mDispatcher.postCLFetched(callLogs.size());
		onCLSectionCompute();
		// Only the fetched batch is matched; onPhonebookMatch skips any of its entries that
		// indexOf cannot find in the cache.
		onPhonebookMatch(callLogs);
	}

	/**
	 * Writes the entry back at pos and reports that position to the dispatcher.
	 */
	private void entryChanged(final int pos, @NonNull final CLentry newEntry) {
		mCLCache.set(pos, newEntry);
		mDispatcher.postCLChanged(pos);
	}

	/**
	 * Without contacts permission, entries are left untouched, including their number formatting.
	 */
	private void onPhonebookMatch(@NonNull final List<CLentry> callLogs) {
		Log.i(DTAG, "Starting phonebook matching on CL SZ " + callLogs.size());

		if (!mPermissionUtils.hasReadContactsGranted()) {
			Log.w(DTAG, "Contacts permission not granted");
			return;
		}

		for (final CLentry callLogEntry : callLogs) {

			// Get index of this entry
			final int idx = mCLCache.indexOf(callLogEntry);
			if (idx == -1) {
				continue;
			}

			final String number = callLogEntry.number();
			if (number == null || number.isEmpty()) {
				continue;
			}

			// Country, type and display format are set before the lookup, so entries with no
			// contact match still get them.
			final String isoCountry = mVBPhoneUtils.getNumberCountry(number);
			callLogEntry.setNumberCountry(isoCountry);
			callLogEntry.setNumberType(mVBPhoneUtils.getNumberType(mContext, number));
			callLogEntry.setFormattedNumber(mVBPhoneUtils.formatNumberForDisplay(number));

			// Look up the contact by phone number
			final Uri idxUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(callLogEntry.number())
			);

			final Cursor c = mContentResolver.query(idxUri, PROJECTION, null, null, null);
			// With no cursor, the avatar is rebuilt and saved only when a name exists, but the
			// change is posted either way.
			if (c == null) {
				if (callLogEntry.name().length() != 0) {
					computeAvatar(callLogEntry);
					callLogEntry.save();
				}
				entryChanged(idx, callLogEntry);
				continue;
			}

			// With no contact match, the cursor is closed before continuing. The entry is saved
			// even when its name is empty.
			if (!c.moveToFirst()) {
				c.close();
				if (callLogEntry.name().length() != 0) {
					computeAvatar(callLogEntry);
				}
				callLogEntry.save();
				entryChanged(idx, callLogEntry);
				continue;
			}

			// Get column indices
			final int CIdx = c.getColumnIndex("_id");
			final int DIdx = c.getColumnIndex("display_name");
			final int TIdx = c.getColumnIndex("type");
			final int LIdx = c.getColumnIndex("label");

			// Number type label
			String typeLabel;

			// Get values and close
			final int type = c.getInt(TIdx);
			// Custom types use the contact's own label. Other types use the platform string for
			// that type, which replaces the number type set above.
			if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
				typeLabel = c.getString(LIdx);
			}
			else {
				typeLabel = mContext.getResources().getString(
						ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
			}
			final String contactName = c.getString(DIdx);
			final long cID = c.getLong(CIdx);
			c.close();

			// Update timeline entry and save it
			callLogEntry.setContactID(cID);
			callLogEntry.setName(contactName);
			callLogEntry.setNumberType(typeLabel);

			computeAvatar(callLogEntry);
			callLogEntry.save();

			entryChanged(idx, callLogEntry);
		}

		Log.i(DTAG, "End of phonebook matching on CL SZ " + callLogs.size());

	}

	/**
	 * Rebuilds the cache's section list in place. The first loop adds at most one today, this-week
	 * and this-month section, each at the first index in that period. It stops at the first older
	 * entry. The second loop adds up to ten month sections, and any later entries get one "before"
	 * section.
	 */
	private void onCLSectionCompute() {

		// Get all events from cache
		final List<EventSection> sections;

		final String today = mContext.getString(R.string.today);
		final String todayUCase = today.substring(0, 1).toUpperCase() + today.substring(1);
		final String thisWeek = mContext.getString(R.string.this_week);
		final String thisMonth = mContext.getString(R.string.this_month);
		final String before = mContext.getString(R.string.before);

		mCLCache.setSectionComputePending(true);

		sections = mCLCache.getEventsSections();
		// The list object owned by the cache is emptied and refilled, not replaced.
		sections.clear();

		// Registered sections
		// Assumes the cache is sorted newest first
		boolean todaySectionAdded = false;
		boolean thisWeekSectionAdded = false;
		boolean thisMonthSectionAdded = false;

		// Timing variables
		final DateTime now = DateTime.now();
		final int year = now.getYear();

		final LocalDate thisDay = now.toLocalDate();
		// Joda numbers days 1 (Monday) to 7, so subtracting dayOfWeek-1 lands on Monday. For
		// example, Thursday (4) minus 3 days.
		final LocalDate thisWeekFirstDay = thisDay.minusDays
				(now.getDayOfWeek() == DateTimeConstants.MONDAY ?
						0 : now.getDayOfWeek() - 1);
		// Subtracting dayOfMonth-1 reaches the 1st; for example, the 17th minus 16 days.
		final LocalDate thisMonthFirstDay = thisDay.minusDays
				(now.getDayOfMonth() == 1 ?
						0 : now.getDayOfMonth() - 1);

		int i;
		LocalDate date, eventDateFirstDayOfWeek, eventDateFirstDayOfMonth;
		int eventYear, eventMonth;

		final int cacheSize = mCLCache.size();

		Log.i(DTAG, "Start computing in background section for " + cacheSize +
				" events");

		// Create sections for today, this week and this month
		for (i = 0; i < cacheSize; i++) {

			final CLentry current = mCLCache.get(i);
			final long timestamp = current.getTimestamp();
			date = new DateTime(timestamp).toLocalDate();
			eventDateFirstDayOfWeek = date.minusDays
					(date.getDayOfWeek() == DateTimeConstants.MONDAY ?
							0 : date.getDayOfWeek() - 1);
			eventDateFirstDayOfMonth = date.minusDays
					(date.getDayOfMonth() == 1 ?
							0 : date.getDayOfMonth() - 1);

			// Stop if we don't need to consider anymore events
			if (!date.equals(thisDay)) {

				if (!eventDateFirstDayOfWeek.equals(thisWeekFirstDay)) {

					if (eventDateFirstDayOfMonth.equals(thisMonthFirstDay)) {

						if (!thisMonthSectionAdded) {

							Log.i(DTAG, "Creating this month section");
							// Create 'this month' section
							sections.add(new EventSection(i, thisMonth,
									EventSectionType.THIS_MONTH));

							thisMonthSectionAdded = true;
						}
					}

					else {
						// i now points at the first entry older than this month; month sections
						// start from it.
						break;
					}

					continue;
				}

				if (!thisWeekSectionAdded) {

					Log.i(DTAG, "Creating this week section");
					// Create 'this week section'
					sections.add(new EventSection(i, thisWeek, EventSectionType.THIS_WEEK));

					thisWeekSectionAdded = true;
				}

				continue;
			}

			if (!todaySectionAdded) {
				Log.i(DTAG, "Creating today section");
				// Create 'today' section
				sections.add(new EventSection(i, todayUCase, EventSectionType.TODAY));
				todaySectionAdded = true;
			}
		}

		final int numbSections = 10;
		int sectionCount = 0;

		// 36000 is above year*12+month for any year before 3000, so the first entry always opens a
		// section. For example, March 2024 gives 24291.
		final int notAvailable = 3000 * 12;
		int lastMonth = notAvailable + 2;

		// Create normal sections
		int j;
		for (j = i; j < cacheSize; j++) {

			final CLentry current = mCLCache.get(j);
			final long timestamp = current.getTimestamp();
			final DateTime temp = new DateTime(timestamp);
			final int month = temp.getMonthOfYear();
			eventYear = temp.getYear();
			eventMonth = eventYear * 12 + month;

			// Keys fall as entries get older, so a section opens each time a lower month key
			// appears.
			if (eventMonth < lastMonth) {

				final String result = dateTimeFormatter.print(temp);
				final String display = result.substring(0, 1).toUpperCase() +
						result.substring(1);

				// The year is added only for past years, such as "March 2023" against plain
				// "March".
				final String displayName = eventYear != year ?
						String.format(Locale.getDefault(), "%s %d",
								display, eventYear) : display;

				Log.i(DTAG, "Creating Month " + month + " section");
				sections.add(new EventSection(j, displayName, EventSectionType.OTHER_MONTH));

				sectionCount++;
				lastMonth = eventMonth;
			}

			// After the tenth section, j stays at the entry that opened it.
			if (sectionCount == numbSections) {
				break;
			}
		}

		// Create section for all other events
		if (j + 1 < cacheSize) {

			int otherI;
			// Skips the rest of the tenth month; the first entry from a different month starts
			// "before".
			for (otherI = j; otherI < cacheSize; otherI++) {

				final CLentry current = mCLCache.get(otherI);
				final long timestamp = current.getTimestamp();
				final DateTime temp = new DateTime(timestamp);
				final int month = temp.getMonthOfYear();
				eventMonth = temp.getYear() * 12 + month;

				if (eventMonth != lastMonth) {
					break;
				}
			}

			// No "before" section is added when every remaining entry shares the last month.
			if (otherI < cacheSize) {

				Log.i(DTAG, "Creating Before section");
				// Create "Before" section
				sections.add(new EventSection(otherI, before, EventSectionType.BEFORE));
			}
		}

		mDispatcher.postSectionsComputed();

		mCLCache.setSectionComputePending(false);

		// Regenerate sections at midnight
		final LocalDate tomorrow = thisDay.plusDays(1);
		final DateTime tomorrowBegin = tomorrow.toDateTimeAtStartOfDay();
		// The time from now to the start of tomorrow in the default zone. At 22:30:00 this is 5400
		// seconds, which becomes a 5,400,000 ms delay.
		final Period period = new Period(now, tomorrowBegin);
		final Seconds standardSeconds = Seconds.standardSecondsIn(period);
		Log.i(DTAG, "Daily sections computation in " + standardSeconds.getSeconds() +
				" seconds");

		// Set to the next midnight
		postDailyComputeCLSections(standardSeconds.getSeconds() * 1000);
	}
}
