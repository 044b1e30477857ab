/*
 * Represents one call-log row stored through SugarORM and tied to a base by its vbuuid string.
 * Both constructors finish by calling parseTimestamp, which turns the ISO 8601 time string into
 * the millisecond timestamp field. The static queries sort on that column, and equals, hashCode
 * and compareTo all read it. Display helpers build a label from the country and number type, and a
 * relative date text such as today or yesterday, falling back to a medium date and short time
 * format.
 */
package com.evleto.svphone;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.evleto.svphone.util.TimestampUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class CLentry
        extends SugarRecord
        implements Comparable<CLentry> {

    private final int uuid;
    private final int lineid; // line index
    private int status;
    private final String type; // "incoming", "outgoing", "missed", ...
    private String name; // caller name
    private final String line; // exemple : "999"
    private final String number; // exemple : "0000"
    private final String time; // Time UTC, ISO8601 format : "2013-07-14T07:40:10Z"
    private final String endtime; // Time UTC, ISO8601 format : "2013-07-14T07:40:10Z"
    private long timestamp; // parsed value of the time field, used for sorting
    private String avatar;
    private long contactID; // if number exist on the phone book
    private String vbuuid; // VOICEBOX uuid
    private String numbertype;
    private String formattednumber;
    private String numbercountry;

    @Ignore
    private final static transient TimestampUtils timestamputils = TimestampUtils.getInstance();
    @Ignore
    private final static transient DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    // For SugarORM
    public CLentry() {
        // Placeholder values let SugarORM build an empty object before it fills the fields from a
        // row; contactID -1 matches the value the other constructor uses when there is no phone
        // book match.
        uuid = -1;
        lineid = -1;
        status = 0;
        type = "unknown";
        name = "unknown";
        line = "unknown";
        number = "unknown";
        time = "2000-01-00T00:00:00Z";
        endtime = "2000-01-00T00:00:00Z";
        avatar = "";
        contactID = -1;
        vbuuid = "000000000000";
        numbertype = "";
        formattednumber = "";
        numbercountry = "";
        parseTimestamp();
    }

    CLentry(String vbuuid, int uuid, int lineid, int status,
            String type, String name, String line, String number, String time, String endtime) {
        this.uuid = uuid;
        this.lineid = lineid;
        this.status = status;
        this.type = type;
        this.name = name;
        this.line = line;
        this.number = number;
        this.time = time;
        this.endtime = endtime;
        this.avatar = "";
        this.numbertype = "";
        this.vbuuid = vbuuid;
        this.numbercountry = "";
        // Starts equal to the raw number until setFormattedNumber replaces it.
        this.formattednumber = number;
        this.contactID = -1;
        // Must come last, after time is assigned, because parseTimestamp reads that field.
        parseTimestamp();
    }

    public static void deleteAll() {
        SugarRecord.deleteAll(CLentry.class);
    }

    public static List<CLentry> listAll() {
        return SugarRecord.listAll(CLentry.class, "timestamp DESC");
    }

    public static List<CLentry> listAll(String vbuuid) {
        // The arguments to find are the where clause, its bound values, group by, order by and
        // limit; results come newest first.
        return find(CLentry.class, "vbuuid=?", new String[]{vbuuid}, null, "timestamp DESC", null);
    }

    public static CLentry last(String vbuuid) {
        // Limit "1" fetches only the newest row for that base, and an empty result gives null
        // rather than an exception.
        List<CLentry> list = find(CLentry.class, "vbuuid=?", new String[]{vbuuid}, null, "timestamp DESC", "1");
        return list.isEmpty() ? null : list.get(0);
    }

    // Accessors
    public int uuid() {
        return this.uuid;
    }

    public int lineid() {
        return this.lineid;
    }

    public int status() {
        return this.status;
    }

    public String type() {
        return this.type;
    }

    public String name() {
        return this.name;
    }

    public String line() {
        return this.line;
    }

    public String number() {
        return this.number;
    }

    public String getNumberType() {
        return numbertype;
    }

    public void setNumberType(String numbertype) {
        this.numbertype = numbertype;
    }

    public String getNumberCountry() {
        return numbercountry;
    }

    public void setNumberCountry(String numbercountry) {
        this.numbercountry = numbercountry;
    }

    public String time() {
        return this.time;
    }

    public String endtime() {
        return this.endtime;
    }

    /**
     * Parses time into epoch milliseconds. When the parser throws ParseException, the timestamp
     * keeps the fallback value, so the field is always set even when the time cannot be parsed.
     */
    public void parseTimestamp() {
        long stamp = 946684800000L; // 2000-01-01T00:00:00Z
        try {
            stamp = timestamputils.timestampFromIso8601(time);
        } catch (ParseException e) {
            // keep the default timestamp
        }
        timestamp = stamp;
    }

    public boolean isIncoming() {
        return "incoming".equals(type);
    }

    public boolean isOutgoing() {
        return "outgoing".equals(type);
    }

    public boolean isMissed() {
        return "missed".equals(type);
    }

    public String avatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public long getContactID() {
        return this.contactID;
    }

    public void setVBUUID(String vbuuid) {
        this.vbuuid = vbuuid;
    }

    public String getVBUUID() {
        return this.vbuuid;
    }

    public String getFormattedNumber() {
        return formattednumber;
    }

    public void setFormattedNumber(String formattednumber) {
        this.formattednumber = formattednumber;
    }

    /**
     * Joins the non-empty parts with one space, country first: country "XX" and type "mobile" give
     * "XX mobile", type alone gives "mobile", and neither gives an empty string.
     */
    public String getFormattedLabel() {
        String result = "";
        if (numbercountry != null && numbercountry.length() != 0) {
            result = numbercountry;
        }
        if (numbertype != null && numbertype.length() != 0) {
            if (result.length() != 0) {
                result = String.format("%s %s", result, numbertype);
            } else {
                result = numbertype;
            }
        }
        return result;
    }


    public static DateFormat getDateFormat() {
        return mDateFormat;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Chooses a label by comparing the entry's local date with the current one. The same day gives
     * today plus a short time, the previous day gives yesterday, the same Monday-based week gives
     * the weekday name, and anything else gets the shared DateFormat output.
     */
    public String getTimestampAsText() {
        DateTime dt = new DateTime(timestamp);
        LocalDate ld = dt.toLocalDate();
        // Joda numbers Monday as 1, so subtracting dayOfWeek minus 1 days lands on that week's
        // Monday; for example, a Thursday (4) moves back 3 days.
        LocalDate ldMonday = ld.minusDays(dt.getDayOfWeek() == DateTimeConstants.MONDAY ? 0 : dt.getDayOfWeek() - DateTimeConstants.MONDAY);
        DateTime dtNow = DateTime.now();
        LocalDate lNow = dtNow.toLocalDate();
        LocalDate nowMonday = lNow.minusDays(dtNow.getDayOfWeek() == DateTimeConstants.MONDAY ? 0 : dtNow.getDayOfWeek() - DateTimeConstants.MONDAY);
        LocalDate lastDay = lNow.minusDays(1);
        // The order of checks matters: yesterday can fall in the current week, and the earlier
        // checks win over the weekday name.
        if (ld.equals(lNow)) {
            return String.format("%s %s", "today", DateTimeFormat.shortTime().print(dt));
        } else if (ld.equals(lastDay)) {
            return String.format("%s %s", "yesterday", DateTimeFormat.shortTime().print(dt));
        } else if (ldMonday.equals(nowMonday)) {
            return String.format("%s %s", dt.dayOfWeek().getAsText(), DateTimeFormat.shortTime().print(dt));
        }
        return mDateFormat.format(dt.toDate());
    }

    /**
     * Compares the argument against this entry's vbuuid; a null argument returns false.
     */
    public boolean belongsToBase(final String vbuuid) {
        return this.vbuuid.equals(vbuuid);
    }

    public String toString() {
        return String.format(Locale.getDefault(), "[%s: %s - %s call - %s/%s]",
                this.vbuuid, this.time, this.type, this.number, this.name);
    }

    /**
     * Identity is the line index, type, number, base and parsed timestamp. The uuid, name, status
     * and display fields are ignored, and a null field equals only another null.
     */
    public boolean equals(final Object o) {
        if (!(o instanceof CLentry)) return false;
        final CLentry other = (CLentry) o;
        boolean result = true;
        result = result && (this.lineid == other.lineid);
        result = result && ((this.type == null && other.type == null) ||
                (this.type != null && this.type.equals(other.type)));
        result = result && ((this.number == null && other.number == null) ||
                (this.number != null && this.number.equals(other.number)));
        result = result && ((this.vbuuid == null && other.vbuuid == null) ||
                (this.vbuuid != null && this.vbuuid.equals(other.vbuuid)));
        result = result && (this.timestamp == other.timestamp);
        return result;
    }

    /**
     * Mixes the same five fields that equals compares, using multiplier 37; the long timestamp is
     * folded to an int by XOR of its high and low halves.
     */
    public int hashCode() {
        int h = 1;
        h = 37 * h + (this.type == null ? 0 : this.type.hashCode());
        h = 37 * h + (this.number == null ? 0 : this.number.hashCode());
        h = 37 * h + (this.vbuuid == null ? 0 : this.vbuuid.hashCode());
        h = 37 * h + (int) (this.timestamp ^ (this.timestamp >>> 32));
        h = 37 * h + this.lineid;
        return h;
    }

    /**
     * Orders ascending by timestamp and reads no other field.
     */
    public int compareTo(final CLentry other) {
        if (this.timestamp == other.timestamp)
            return 0;
        else if (this.timestamp < other.timestamp)
            return -1;
        return 1;
    }
}
