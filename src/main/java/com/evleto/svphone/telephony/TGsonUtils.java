/*
 * Exposes one shared Gson instance that uses a custom adapter whenever it reads or writes
 * VBCountry values.
 */
package com.evleto.svphone.telephony;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 *
 * Helper to this package for gson
 *
 */
public final class TGsonUtils {

    public static final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(VBCountry.class, new VBGsonAdapters.VBCountryAdapter())
            .create();
}
