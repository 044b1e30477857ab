/*
 * Immutable holder for one row of call-list counts, keyed by call type and line index, with total,
 * read and unread numbers.
 */
package com.evleto.svphone;

/**
 * Used to store the call list summary statistics.
 */
public class CLsummaryEntry {

    private final String type; // incoming, missed 
    private final int lineid;
    private final int total;
    private final int read;
    private final int unread;

    /**
     * Package-private; it stores the values as given without checking that read and unread add up
     * to total.
     */
    CLsummaryEntry(String type, int lineid, int total, int read, int unread) {
        this.type = type;
        this.lineid = lineid;
        this.total = total;
        this.read = read;
        this.unread = unread;
    }

    public String type() {
        return this.type;
    }

    public int lineid() {
        return this.lineid;
    }

    public int total() {
        return this.total;
    }

    public int read() {
        return this.read;
    }

    public int unread() {
        return this.unread;
    }
}
