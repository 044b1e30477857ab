/*
 * Reads a JSON array for an ImmutableSet field. The element type comes from the declared type's
 * argument, and Gson reads the array into a LinkedHashSet of that type. The set is then copied
 * into an ImmutableSet. Duplicates collapse to their first occurrence, in array order: [2, 1, 2]
 * gives {2, 1}.
 */
package com.lanvalio.appkit.gson.immutable;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashSet;

/**
 * Reads a JSON array into an {@link ImmutableSet}, with the element type the field declares.
 */
public class ImmutableSetDeserializer implements JsonDeserializer<ImmutableSet<?>> {

    @Override
    public ImmutableSet<?> deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // A raw ImmutableSet type is not a ParameterizedType, so this cast throws.
        Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
        Type plain = TypeToken.getParameterized(LinkedHashSet.class, arguments).getType();
        // ImmutableSet rejects null elements, so a JSON null inside the array makes copyOf throw.
        return ImmutableSet.copyOf((LinkedHashSet<?>) context.deserialize(json, plain));
    }
}
