package com.evleto.svphone.util.text.names;

/**
 * A person's name as split by {@link HumanNameParser}. Only the first and last names are kept.
 */
public final class Name {

    private final String mFirstName;
    private final String mLastName;

    /**
     * Arguments in the order HumanNameParser passes them.
     *
     * @param leadingInitial an initial before the first name, e.g. "J." in "J. Edgar Hoover"
     * @param salutation e.g. "Dr."
     * @param firstName the first word of the given names
     * @param nickname e.g. "Ed" in {@code Edward "Ed" Smith}
     * @param middleName the rest of the given names
     * @param lastName the family name with its prefixes, e.g. "van der Berg"
     * @param suffix e.g. "Jr."
     */
    public Name(String leadingInitial, String salutation, String firstName, String nickname,
                String middleName, String lastName, String suffix) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    /** Returns the first name, "" if none. */
    public String getFirstName() {
        return mFirstName;
    }

    /** Returns the last name, "" if none. */
    public String getLastName() {
        return mLastName;
    }
}
