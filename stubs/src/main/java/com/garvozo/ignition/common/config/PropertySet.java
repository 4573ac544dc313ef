// Stand-in for the host platform's read view of a set of property values.
package com.garvozo.ignition.common.config;

public interface PropertySet extends Iterable<PropertyValue> {
    <T> T get(Property<T> property);

    boolean contains(Property<?> property);

    /** The stored value, or the property's default when none is stored. */
    default <T> T getOrDefault(Property<T> property) {
        return contains(property) ? get(property) : property.getDefaultValue();
    }

    /** The stored value, or the property's default when none is stored; the given fallback when that is null. */
    default <T> T getNonNull(Property<T> property, T fallback) {
        T value = getOrDefault(property);
        return value != null ? value : fallback;
    }

    /** The stored value (even a stored null), or the given fallback when none is stored. */
    default <T> T getOrElse(Property<T> property, T fallback) {
        return contains(property) ? get(property) : fallback;
    }
}
