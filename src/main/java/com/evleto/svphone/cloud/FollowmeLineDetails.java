package com.evleto.svphone.cloud;

/**
 * A class that represents details of a line configured with the Follow-me service
 */
final class FollowmeLineDetails {

    /**
     * Current line's status
     */
    private final String status;
    /**
     * Line country code
     */
    private final String country;
    /**
     * Line mwi attribute
     */
    private final String mwi;
    /**
     * Line name
     */
    private final String name;
    /**
     * Line id
     */
    private final int id;
    /**
     * Remote name
     */
    private String remote_name = null;
    /**
     * Remote number
     */
    private String remote_number = null;
    /**
     * Line area codes
     */
    private String area_code = null;

    /**
     * Create a new line details
     *
     * @param status  The line status attribute
     * @param country The country code attribute
     * @param mwi     The line mwi attribute
     * @param name    The line name attribute
     * @param id      The line id attribute
     */
    public FollowmeLineDetails(String status, String country, String mwi, String name, int id) {
        // Only these five values are set here. Remote name, remote number and area codes stay null
        // unless Gson fills them from JSON, where keys must match the field names, such as
        // "remote_name" and "area_code".
        this.status = status;
        this.country = country;
        this.mwi = mwi;
        this.name = name;
        this.id = id;
    }

    /**
     * Returns the line status attribute
     *
     * @return The line status attribute
     */
    public String status() {
        return status;
    }

    /**
     * Returns the line country code attribute
     *
     * @return The line country code attribute
     */
    public String getCountry() {
        return country;
    }

    /**
     * Returns the line mwi attribute
     *
     * @return The line mwi attribute
     */
    public String mwi() {
        return mwi;
    }

    /**
     * Returns the line name attribute
     *
     * @return The line name attribute
     */
    public String name() {
        return name;
    }

    /**
     * Returns the line id attribute
     *
     * @return The line id attribute
     */
    public int id() {
        return id;
    }

    /**
     * Returns the line remote name
     *
     * @return The line remote name
     */
    String getRemoteName() {
        // Null when the response has no "remote_name" key; the caller passes it to the line entry
        // as it is.
        return this.remote_name;
    }

    /**
     * Returns the line remote number
     *
     * @return The line remote number
     */
    String getRemoteNumber() {
        return this.remote_number;
    }

    /**
     * Returns the line area codes
     *
     * @return The line area codes
     */
    String getAreaCodes() {
        return this.area_code;
    }
}
