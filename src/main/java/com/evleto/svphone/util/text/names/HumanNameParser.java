/*
 * Splits a full human name into salutation, nickname, suffix, last, first and middle parts. It
 * does this by chopping regex matches in a fixed order from one NameString, then packs the results
 * into a Name. Order matters, because each regex runs on whatever the earlier steps left. The
 * comma flip runs after the suffix is taken and before the last name. The word lists are joined
 * into regex alternations once per parser instance.
 */
package com.evleto.svphone.util.text.names;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

public final class HumanNameParser {


    private final List<String> suffixes = Arrays.asList("esq", "esquire", "jr", "sr", "2", "ii", "iii", "iv");
    private final List<String> salutations = Arrays.asList("mr", "mrs", "ms", "miss", "dr");
    private final List<String> prefixes = Arrays.asList("bar", "ben", "bin", "da", "dal", "de la", "de", "del", "der", "di", "ibn", "la", "le", "san", "st", "ste", "van", "van der", "van den", "vel", "von");
    private final String prefixesRegex = prefixesRegexBuilder(prefixes);
    private final String suffixesRegex = suffixesRegexBuilder(suffixes);
    private final String salutationsRegex = salutationsRegexBuilder(salutations);

    public Name parse(String fullName) {

        // A null input gives null, not an empty Name.
        if (fullName == null) return null;

        NameString s = new NameString(fullName);

        final String firstName;
        final String middleName;
        final String lastName;
        final String nickname;
        final String salutation;
        final String suffix;
        final String originalString;

        // Matches optional commas and spaces, then one suffix with optional dots at the very end,
        // ignoring case. For example, "John Smith, Jr." matches ", Jr." with group 1 "Jr.".
        final String SUFFIX_REGEX = "(?i),* *((" + suffixesRegex + ")$)";
        // The (?!^) stops a match from starting at the beginning of the string. For "Ludwig van
        // Beethoven" the match starts at "van ", a prefix, and gives "van Beethoven".
        final String LAST_REGEX = "(?i)(?!^)\\b([^ ]+ y " + '|' + prefixesRegex + ")*[^ ]+$";

        salutation = s.chopWithRegex("^(?i)((" + salutationsRegex + ")(\\.|\\s))", 1);
        nickname = s.chopWithRegex("(?i) ('|\\\"|\\(\\\"*'*)(.+?)('|\\\"|\\\"*'*\\)) ", 2);
        suffix = s.chopWithRegex(SUFFIX_REGEX, 1);
        s.flip(",");
        lastName = s.chopWithRegex(LAST_REGEX, 0);
        // An initial with optional dots, taken only when a word of two or more letters follows;
        // otherwise the first word.
        firstName = s.chopWithRegex("(?i)^((.\\.*)(?= \\p{L}{2})|[^ ]+)", 1);
        middleName = s.chopWithRegex("(?i)^([^ ]+)", 0);
        originalString = s.getWrappedString();

        Name n = new Name(firstName, salutation, middleName, nickname, originalString, lastName, suffix);

        return n;
    }

    private static String suffixesRegexBuilder(List<String> s) {
        // For ["jr","sr"] this gives "jr\\.*|sr\\.*", so each suffix may carry any number of
        // trailing dots.
        return Joiner.on("\\.*|").join(s) + "\\.*";
    }

    private static String prefixesRegexBuilder(List<String> p) {
        // Each prefix gets a trailing space, so "de la" becomes "de la " and matches only when a
        // space follows it.
        return Joiner.on(" |").join(p)+" ";
    }

    private static String salutationsRegexBuilder(List<String> s) {
        return Joiner.on("|").join(s);
    }


}
