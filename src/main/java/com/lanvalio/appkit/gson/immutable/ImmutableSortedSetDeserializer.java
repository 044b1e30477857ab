/*
 * Deserializes a JSON array into an ImmutableSortedSet by asking Gson for a TreeSet with the same
 * element types and then copying it. Element parsing therefore comes from Gson's own TreeSet
 * handling, and the order comes from the elements' natural ordering.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSortedSet;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.TreeSet;

/**
 * Reads a JSON array into an {@link ImmutableSortedSet}, with the element type the field declares.
 */
public class ImmutableSortedSetDeserializer implements JsonDeserializer<ImmutableSortedSet<?>> {

    @Override
    public ImmutableSortedSet<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // The cast needs a parameterized type, so the target must declare its element type rather
        // than use a raw ImmutableSortedSet.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type plain = TypeToken.getParameterized(TreeSet.class, arguments).getType();
        return ImmutableSortedSet.copyOf((TreeSet<?>) context.deserialize(json, plain));
    }
}
