/*
 * Reads a JSON object for an ImmutableSortedMap field. The key and value types come from the
 * declared type's arguments, and Gson reads the object into a TreeMap. The TreeMap orders the
 * entries by the keys' natural ordering, so the key type must be Comparable. The result is copied
 * into an ImmutableSortedMap: {"b": 1, "a": 2} ends up ordered a, b.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.TreeMap;

/**
 * Reads a JSON object into an {@link ImmutableSortedMap}, with the key and value types the field
 * declares.
 */
public class ImmutableSortedMapDeserializer implements JsonDeserializer<ImmutableSortedMap<?, ?>> {

    @Override
    public ImmutableSortedMap<?, ?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // A raw ImmutableSortedMap type is not a ParameterizedType, so this cast throws.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type plain = TypeToken.getParameterized(TreeMap.class, arguments).getType();
        // copyOf of a map uses natural key ordering, the same order the TreeMap already has.
        return ImmutableSortedMap.copyOf((TreeMap<?, ?>) context.deserialize(json, plain));
    }
}
