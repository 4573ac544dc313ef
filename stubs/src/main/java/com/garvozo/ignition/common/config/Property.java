// Stand-in for the host platform's property key: called members only.
package com.garvozo.ignition.common.config;

public interface Property<T> {
    String getName();

    Class<T> getType();

    T getDefaultValue();
}
