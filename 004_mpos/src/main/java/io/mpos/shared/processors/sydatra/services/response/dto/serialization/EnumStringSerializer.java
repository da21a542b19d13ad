/*
 * Converts enum constants to and from strings. Each subclass supplies its enum class and a
 * fallback constant, and may override getDistinctMappings with a two-way table for constants whose
 * string differs from their name.
 */
package io.mpos.shared.processors.sydatra.services.response.dto.serialization;

import io.mpos.utils.BiMap;

public abstract class EnumStringSerializer<E extends Enum<E>> {

    private final Class<E> enumClass;

    protected BiMap<E, String> getDistinctMappings() {
        return BiMap.instance;
    }

    protected abstract E getFallbackValue();

    /**
     * Rejects a null class here because deserialize later passes it to Enum.valueOf.
     */
    protected EnumStringSerializer(final Class<E> enumClass) {
        if (enumClass == null) {
            throw new IllegalArgumentException("Unable to process null as an enum class.");
        }
        this.enumClass = enumClass;
    }

    public String serialize(final E e) {
        if (e == null) {
            return null;
        }
        if (getDistinctMappings().hasKey(e)) {
            return getDistinctMappings().getByKey(e);
        }
        return e.name();
    }

    public E deserialize(final String s) {
        if (s == null) {
            return getFallbackValue();
        }
        if (getDistinctMappings().hasValue(s)) {
            return getDistinctMappings().getByValue(s);
        }
        // Enum.valueOf throws IllegalArgumentException when the string names no constant, and that
        // case, like null, yields the fallback rather than an error.
        try {
            return Enum.valueOf(enumClass, s);
        } catch (IllegalArgumentException iae) {
            return getFallbackValue();
        }
    }
}
