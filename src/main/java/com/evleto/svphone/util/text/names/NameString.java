package com.evleto.svphone.util.text.names;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The part of a name string not yet taken by {@link HumanNameParser}: each step chops its piece off.
 */
final class NameString {

    private String mString;

    NameString(String string) {
        mString = normalize(string);
    }

    /**
     * Removes the match of a regex from the string and returns the given group of it, trimmed.
     *
     * @return the group, or "" when nothing (or an empty group) matches
     * @throws NameParseException when the regex matches more than once
     */
    String chopWithRegex(String regex, int group) {
        Matcher matcher = Pattern.compile(regex).matcher(mString);
        if (!matcher.find()) {
            return "";
        }
        String chopped = matcher.group(group);
        int start = matcher.start();
        int end = matcher.end();
        if (matcher.find()) {
            throw new NameParseException("Several matches of " + regex + " in " + mString);
        }
        mString = normalize(mString.substring(0, start) + " " + mString.substring(end));
        return chopped == null ? "" : chopped.trim();
    }

    /**
     * Swaps the two parts around a separator: "Lovelace, Ada" becomes "Ada Lovelace".
     *
     * @throws NameParseException when the separator occurs more than once
     */
    void flip(String separator) {
        String[] parts = mString.split(Pattern.quote(separator), -1);
        if (parts.length > 2) {
            throw new NameParseException("Several " + separator + " in " + mString);
        }
        if (parts.length == 2) {
            mString = normalize(parts[1] + " " + parts[0]);
        }
    }

    /** Returns what is left of the string. */
    String getWrappedString() {
        return mString;
    }

    private static String normalize(String string) {
        return string.trim().replaceAll("\\s+", " ");
    }
}
