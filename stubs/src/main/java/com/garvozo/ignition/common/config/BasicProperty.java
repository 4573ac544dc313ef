// Stand-in for the host platform's named, typed property key with a default.
package com.garvozo.ignition.common.config;

import java.util.Objects;

public class BasicProperty<T> implements Property<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property<?> p && name.equals(p.getName()) && Objects.equals(type, p.getType());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
