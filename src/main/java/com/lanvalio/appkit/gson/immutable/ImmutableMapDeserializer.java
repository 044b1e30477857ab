/*
 * Reads a JSON object for an ImmutableMap field. The key and value types come from the declared
 * type's arguments, and Gson reads the object into a LinkedHashMap of those types. The map is then
 * copied into an ImmutableMap. The LinkedHashMap keeps the JSON order of entries, and the copy
 * preserves it.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;

/**
 * Reads a JSON object into an {@link ImmutableMap}, with the key and value types the field
 * declares.
 */
public class ImmutableMapDeserializer implements JsonDeserializer<ImmutableMap<?, ?>> {

    @Override
    public ImmutableMap<?, ?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // A raw ImmutableMap type is not a ParameterizedType, so this cast throws.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type plain = TypeToken.getParameterized(LinkedHashMap.class, arguments).getType();
        // ImmutableMap rejects null keys and values, so a member whose value is JSON null makes
        // copyOf throw.
        return ImmutableMap.copyOf((LinkedHashMap<?, ?>) context.deserialize(json, plain));
    }
}
