/*
 * Immutable base record read from server JSON: the uuid finds the local registration, the version
 * is stored after registration, and the status decides online state.
 */
package com.evleto.svphone.cloud;

/*
    Base description exchanged with the Followme server.
 */
class FollowmeBase {

    protected FollowmeBase(String uuid, String version, String status){
        this.uuid = uuid;
        this.version = version;
        this.status = status;
    }

    private final String uuid;
    private final String version;
    private final String status; // e.g. "Online"
    public String getUuid(){ return uuid; }
    public String getVersion(){ return version; }
    public String getStatus(){ return status; }
}
