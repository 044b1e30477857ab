/*
 * Parses timestamps of the form yyyy-MM-dd'T'HH:mm:ss'Z' into epoch milliseconds through a lazily
 * created singleton. The first getInstance call also sets the shared static formatter to UTC.
 */
package com.evleto.svphone.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class TimestampUtils {
    private static final String defaultFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final DateFormat defaultDateFormat = new SimpleDateFormat(defaultFormat, Locale.US);

    private static TimestampUtils instance = null;

    private TimestampUtils() {}
    
    private static void init() {
    	// This must run before any parse; otherwise the literal Z would be read in the device's
    	// default time zone. Parsing is an instance method, so it is reachable only after
    	// getInstance has run this.
    	defaultDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	instance = new TimestampUtils();
    }

    public static synchronized TimestampUtils getInstance() {
    	if (instance == null)
    		init();
        return instance;
    }
    
    public long timestampFromIso8601(String date) throws ParseException {
        // Throws ParseException when the text does not start with the pattern.
        // DateFormat.parse(String) ignores any text after the matched part.
        return defaultDateFormat.parse(date).getTime();
    }
}
