package com.lanvalio.appkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

/**
 * Shared Gson instances with the default configuration.
 */
public final class GsonUtils {

    /** Compact JSON, for requests and stored values. */
    public static final Gson mGson = new Gson();

    /** Indented JSON, for logs and reports. */
    public static final Gson mGsonPretty = new GsonBuilder().setPrettyPrinting().create();

    public static final JsonParser mJsonParser = new JsonParser();

    private GsonUtils() {
    }
}
