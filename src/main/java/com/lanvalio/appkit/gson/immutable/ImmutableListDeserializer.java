/*
 * Reads a JSON array for an ImmutableList field. The element type comes from the declared type's
 * argument, and Gson reads the array into an ArrayList of that type with its registered adapters.
 * The list is then copied into an ImmutableList in the same order. It takes effect only for a Gson
 * built with it registered for ImmutableList.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a JSON array into an {@link ImmutableList}, with the element type the field declares.
 */
public class ImmutableListDeserializer implements JsonDeserializer<ImmutableList<?>> {

    @Override
    public ImmutableList<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // A raw ImmutableList type has no arguments and is not a ParameterizedType, so this cast
        // throws.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type plain = TypeToken.getParameterized(ArrayList.class, arguments).getType();
        // ImmutableList rejects null elements, so a JSON null inside the array makes copyOf throw.
        return ImmutableList.copyOf((ArrayList<?>) context.deserialize(json, plain));
    }
}
