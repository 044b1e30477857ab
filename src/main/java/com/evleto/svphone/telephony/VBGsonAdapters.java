/*
 * Deserializes a VBCountry from JSON with the shared Gson instance, then fills in its name with
 * the localized display name of its ISO country code.
 */
package com.evleto.svphone.telephony;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lanvalio.appkit.GsonUtils;

import java.lang.reflect.Type;
import java.util.Locale;

public final class VBGsonAdapters {

    public static class VBCountryAdapter implements JsonDeserializer<VBCountry> {
        @Override
        public VBCountry deserialize(final JsonElement json,
                final Type type,
                final JsonDeserializationContext context)
                throws JsonParseException {

            final VBCountry country = GsonUtils.mGson.fromJson(json, VBCountry.class);
            // A country-only Locale built from the ISO code yields the country's name in the
            // default locale, e.g. "FR" gives "France" on an English device.
            country.setName(new Locale("", country.getIsoName()).getDisplayCountry());

            return country;
        }
    }

}
