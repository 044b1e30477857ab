/*
 * Posts and cancels status-bar notifications for missed and answered calls, for an ongoing in-call
 * state, and for changes in the Followme base's online status, all on one high-importance channel.
 * A single lazily created instance, built around the application context, sets up the channel,
 * three PendingIntents that reopen MainActivity with different actions, and a large icon, then
 * registers a base-status listener with Followme. Call events bump per-type counters that shape
 * the notification text, and only cancelCallsNotifications resets them. Call and base-status
 * notices are skipped when notifications are disabled in settings or MainActivity is in the
 * foreground, while the in-call notice is not gated.
 */
package com.evleto.svphone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.lanvalio.appkit.Log;
import com.lanvalio.appkit.UIUtils;
import com.evleto.svphone.cloud.Followme;
import com.evleto.svphone.cloud.FollowmeBaseStatusListener;
import com.evleto.svphone.telephony.VBRegistration;

import java.util.Locale;

/**
 * The static instance keeps a Context, but the constructor stores the application context rather
 * than the caller's, so no activity is held.
 */
@SuppressLint("StaticFieldLeak")
public final class EventNotifyManager {

    private static final String DTAG = "EventNotifyManager";

    private final Context mContext;
    private final APPSettingsManager mAPPSettingsManager;
    private final NotificationManager mNotificationManager;

    private final PendingIntent mEventsPendingIntent;
    private final PendingIntent mInCallPendingIntent;
    private final PendingIntent mEventBasePendingIntent;
    private final Bitmap mLargeIcon;
    /**
     * Counts calls since the last cancelCallsNotifications, including calls whose notification was
     * dropped; the count decides between single-call and summary text.
     */
    private int numberOfMissed = 0;
    private int numberOfAnswered = 0;

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static EventNotifyManager instance;

    /**
     * Notifications missed and answered calls
     */
    private static final int MY_NOTIFICATION_ID_EVENT = 0;

    /**
     * The IDs 0, 1 (missed, as EVENT + 1), 2 and 3 must stay distinct, because notify with an
     * existing ID replaces that notification.
     */
    private static final int MY_NOTIFICATION_ID_INCALL = 2;

    /**
     * Notification Followme online/offline status
     */
    private static final int MY_NOTIFICATION_ID_BASESTATUS = 3;


    /**
     * Followme Base status listener
     */
    private final FollowmeBaseStatusListener mFollowmeBaseStatusListener = new FollowmeBaseStatusListener() {
        // Runs on each base connect or disconnect; because it always posts under the base-status
        // ID, a newer status replaces the older one instead of stacking.
        @Override
        public void onBaseStatusEvent(@NonNull final VBRegistration registration, final boolean connected) {
            Log.i(DTAG, "Base status notification received - Online: " + connected);

            final APPSettings settings = mAPPSettingsManager.getSettings();

            // Discard if notifications are disabled
            if (!settings.isNotificationEnabled()) {
                Log.i(DTAG, "Notify discarded - Notifications disabled");
                return;
            }

            // MainActivity sets this flag to true in onResume and to false in onPause, so notices
            // are raised only while its UI is not resumed.
            if (MainActivity.isInForeground()) {
                Log.i(DTAG, "UI is in foreground - No notification generated");
                return;
            }

            final String text = mContext.getString(connected ? R.string.BASE_ONLINE_KEY : R.string.msg_base_offline);
            publishBaseStatusEventNotify(text);
        }
    };


    /**
     * Construct singleton
     */
    private EventNotifyManager(@NonNull final Context context, @NonNull final String caller) {
        Log.i(DTAG, "Initializing from " + caller);
        // Strings, the channel and the intents all use this long-lived context, so the singleton
        // never keeps the caller's activity.
        mContext = context.getApplicationContext();

        mAPPSettingsManager = APPSettingsManager.getInstance(mContext);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = mContext.getString(R.string.voicebridge_mixedcase);
            // The builders repeat this channel id as a literal, so it must stay in sync; before
            // Android O, NotificationCompat ignores the id.
            final NotificationChannel mChannel = new NotificationChannel("com.evleto.svphone.notify.channel_id", name,
                NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel
            mChannel.setDescription(name.toString());
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            // Register channels with the system
            mNotificationManager.createNotificationChannel(mChannel);

        }

        // Eventing: use the application context in order to avoid leaking the activity context
        {
            // The three PendingIntents share request code 0 and a target, but their actions
            // differ, so the system keeps them distinct; FLAG_UPDATE_CURRENT refreshes any
            // matching one. NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, and its
            // onResume reads the action to route events or in-call launches.
            final Intent notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.setAction("com.evleto.svphone.notify.events");
            mEventsPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // InCall: use the application context in order to avoid leaking the activity context
        {
            final Intent notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.setAction("com.evleto.svphone.notify.incall");
            mInCallPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Base status: use the application context in order to avoid leaking the activity context
        {
            final Intent notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notificationIntent.setAction("com.evleto.svphone.notify.base_status");
            mEventBasePendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Transform the resource into a Bitmap.
        mLargeIcon = UIUtils.getBitmap(mContext, R.drawable.ic_launcher);
        // Register to Followme to get notified at base status change event
        Followme.registerBaseStatusListener(mFollowmeBaseStatusListener);

        Log.i(DTAG, "Init ends... ");
    }

    /**
     * Help to get EventNotifyManager singleton
     */
    public static synchronized EventNotifyManager getInstance(Context context) {
        // The context matters only on the first call; later calls return the existing instance and
        // ignore the argument.
        if (instance == null) {
            instance = new EventNotifyManager(context, Log.getCaller());
        }
        return instance;
    }



    /*
     CALL Events Notifications to display
     */

    /**
     * Remove all notifications related to calls (missed/answered)
     */
    void cancelCallsNotifications() {
        // Removes the missed (ID 1) and the answered (ID 0) notices, then zeroes both counters so
        // the next call's text goes back to the single-call form.
        mNotificationManager.cancel(MY_NOTIFICATION_ID_EVENT + 1);
        mNotificationManager.cancel(MY_NOTIFICATION_ID_EVENT);

        numberOfAnswered = 0;
        numberOfMissed = 0;
    }

    /**
     * Display a missed call notification
     */
    public synchronized void notifyMissedCall(final String formattedMSISDN) {
        Log.i(DTAG, "Request to generate missed call notification from " + formattedMSISDN);

        final APPSettings settings = mAPPSettingsManager.getSettings();

        // Incremented before the settings and foreground checks, so suppressed calls still count:
        // two calls while disabled, then one while enabled, gives "3 missed calls".
        numberOfMissed++;
        // Discard if notifications are disabled
        if (!settings.isNotificationEnabled()) {
            Log.i(DTAG, "Missed call from " + formattedMSISDN + " discarded - Notifications disabled");
            return;
        }

        if (MainActivity.isInForeground()) {
            Log.i(DTAG, "UI is in foreground - No missed call notification generated");
            return;
        }

        final String text = formatMissedCallsText(formattedMSISDN);
        // Every missed call reposts ID 1, replacing the earlier notice with text carrying the
        // running count.
        publishCallListEventNotify(MY_NOTIFICATION_ID_EVENT + 1, text);
    }

    /**
     * Display an answered call notification
     */
    public synchronized void notifyAnsweredCall(final String formattedMSISDN) {
        Log.i(DTAG, "Request to generate answered call notification from " + formattedMSISDN);

        final APPSettings settings = mAPPSettingsManager.getSettings();

        numberOfAnswered++;
        // Discard if notifications are disabled
        if (!settings.isNotificationEnabled()) {
            Log.i(DTAG, "Answered call from " + formattedMSISDN + " discarded - Notifications disabled");
            return;
        }

        if (MainActivity.isInForeground()) {
            Log.i(DTAG, "UI is in foreground - No answered call notification generated");
            return;
        }

        final String text = formatAnsweredCallsText(formattedMSISDN);
        // Answered calls use ID 0, separate from missed calls, so both can show at once.
        publishCallListEventNotify(MY_NOTIFICATION_ID_EVENT, text);
    }

    /**
     * Builds an auto-cancelling notice in the call_list group that opens MainActivity with the
     * events action.
     */
    private void publishCallListEventNotify(int notificationId, final String text) {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
            "com.evleto.svphone.notify.channel_id")
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(mEventsPendingIntent)
            .setContentTitle(mContext.getString(R.string.voicebridge_mixedcase))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_white)
            .setLargeIcon(mLargeIcon)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setColor(UIUtils.getColor(mContext, R.color.accent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("com.evleto.svphone.notify.group.call_list");

        // Visibility and category exist only from Lollipop, so older devices skip them; PRIVATE
        // hides the call text on a secure lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        // getActiveNotifications needs API 23 and lists only this app's current notifications; the
        // notice becomes the group summary only when none are showing, whatever their group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            // if no notifications set to be the group summary
            if (notifications.length == 0) {
                builder.setGroupSummary(true);
            }
        }

        final Notification notification = builder.build();
        mNotificationManager.notify(notificationId, notification);
    }


    /**
     * For one missed call, a non-empty number fills the with-ID resource format, and null or empty
     * uses the anonymous string; for a count of 4 it returns "4 missed calls on your fixed line".
     */
    private String formatMissedCallsText(final String fmtMSISDN) {
        //
        // if numberOfMissed is > 1 the notification text contains the number of missed calls
        //
        if (numberOfMissed > 1) {
            // The default locale decides how the count's digits are written.
            return String.format(Locale.getDefault(), "%d missed calls on your fixed line", numberOfMissed);

        } else { // 1 missing call
            if (fmtMSISDN != null && !fmtMSISDN.isEmpty()) {
                return String.format(mContext.getString(R.string.MISSEDCALL_WITHID_KEY), fmtMSISDN);
            }
            return mContext.getString(R.string.MISSEDCALL_ANONYMOUS_KEY);
        }
    }

    /**
     * Same rules as formatMissedCallsText, but driven by numberOfAnswered and the answered
     * resources.
     */
    private String formatAnsweredCallsText(final String fmtMSISDN) {
        //
        // if numberOfAnswered is > 1 the notification text contains the number of answered calls
        //
        if (numberOfAnswered > 1) {
            return String.format(Locale.getDefault(), "%d answered calls on your fixed line", numberOfAnswered);
        } else { // 1 answered call
            if (fmtMSISDN != null && !fmtMSISDN.isEmpty()) {
                return String.format(mContext.getString(R.string.ANSWERED_WITHID_KEY), fmtMSISDN);
            }
            return mContext.getString(R.string.ANSWERED_ANONYMOUS_KEY);
        }
    }


    /*
    InCall Notification
     */

    void notifyInCall(final String text) {
        // Not gated by settings or foreground state; the notice is ongoing, so users can't swipe
        // it away, and it stays until cancelInCallNotification runs. It shows an indeterminate
        // progress bar and shares the base_status group with base-status notices.
        Log.i(DTAG, "Request to notify IN CALL with " + text);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
            "com.evleto.svphone.notify.channel_id")
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(mInCallPendingIntent)
            .setOngoing(true)
            .setContentTitle(mContext.getString(R.string.voicebridge_mixedcase))
            .setContentText(text)
            .setSmallIcon(R.drawable.notification_incall)
            .setLargeIcon(mLargeIcon)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setColor(UIUtils.getColor(mContext, R.color.accent))
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("com.evleto.svphone.notify.group.base_status");

        // PUBLIC shows the full in-call text even on a secure lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            // if no notifications set to be the group summary
            if (notifications.length == 0) {
                builder.setGroupSummary(true);
            }
        }

        final Notification notification = builder.build();
        // Reposting under ID 2 updates the text in place, so repeated calls never stack.
        mNotificationManager.notify(MY_NOTIFICATION_ID_INCALL, notification);
    }


    /**
     * Cancel the ongoing in call notification
     */
    void cancelInCallNotification() {
        // Needed because the in-call notice is ongoing and has no auto-cancel.
        mNotificationManager.cancel(MY_NOTIFICATION_ID_INCALL);
    }


    /*
    BASE STATUS Notifications
     */

    /**
     * Notifies a base status change (online or offline)
     */
    private void publishBaseStatusEventNotify(final String text) {

        // Builds an auto-cancelling notice with the base_status action; MainActivity.onResume has
        // no branch for that action, so tapping it only brings the activity up.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
            "com.evleto.svphone.notify.channel_id")
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentIntent(mEventBasePendingIntent)
            .setContentTitle(mContext.getString(R.string.voicebridge_mixedcase))
            .setContentText(text)
            .setLargeIcon(mLargeIcon)
            .setSmallIcon(R.drawable.ic_notification_white)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setColor(UIUtils.getColor(mContext, R.color.accent))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup("com.evleto.svphone.notify.group.base_status");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            // if no notifications set to be the group summary
            if (notifications.length == 0) {
                builder.setGroupSummary(true);
            }
        }

        final Notification notification = builder.build();
        // ID 3 is shared by online and offline notices, so only the latest status is shown.
        mNotificationManager.notify(MY_NOTIFICATION_ID_BASESTATUS, notification);
    }
}
