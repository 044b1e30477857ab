package com.evleto.svphone.telephony;

/**
 * Parameters of a VBRegistration reported as changed to the VBRegistrationManager listeners
 */
public enum VBRegistrationParam {
    PARAM_AREA_CODES,
    PARAM_WIFI_SSIDS,
    PARAM_LINE_PSTN,
    PARAM_FOLLOWME_MODE,
    /**
     * Sent when the whole registration changed, not a single field.
     */
    PARAM_ALL
}
