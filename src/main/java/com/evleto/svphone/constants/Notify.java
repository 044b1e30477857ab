/*
 * Holds the string keys and integer ids for the app's notifications: channel ids, action strings
 * for event details, an ongoing call and base status, group keys for the call list, base status
 * and phone-service status, and one numeric id per notification kind.
 */
package com.evleto.svphone.constants;

public final class Notify {
    public static final String NOTIFY_CHANNEL_ID = "com.evleto.svphone.notify.channel_id";
    public static final String NOTIFY_ACTION_EVENT_DETAILS = "com.evleto.svphone.notify.events";
    public static final String NOTIFY_ACTION_CALL_ONGOING = "com.evleto.svphone.notify.incall";
    public static final String NOTIFY_ACTION_EVENT_BASE_STATUS = "com.evleto.svphone.notify.base_status";

    public static final String NOTIFY_GROUP_CALL_LIST_ID = "com.evleto.svphone.notify.group.call_list";
    public static final String NOTIFY_GROUP_BASE_STATUS_ID = "com.evleto.svphone.notify.group.base_status";
    public static final String NOTIFY_GROUP_PHONESERVICE_STATUS_ID = "com.evleto.svphone.notify.group.phoneservice_status";

    /**
     * The five integer ids are distinct values from 0 to 4, one for each notification kind listed
     * here.
     */
    public static final int NOTIFY_CALL_ANSWERED_ID = 0;
    public static final int NOTIFY_CALL_MISSED_ID = 1;
    public static final int NOTIFY_CALL_ONGOING_ID = 2;
    public static final int NOTIFY_BASE_STATUS_ID = 3;
    public static final int NOTIFY_PHONESERVICE_STATUS_ID = 4;

    /**
     * The phone service has its own channel id, separate from NOTIFY_CHANNEL_ID above.
     */
    public static final String NOTIFY_PHONESERVICE_CHANNEL_ID = "com.evleto.svphone.notify.phoneservice.channel_id";

}
