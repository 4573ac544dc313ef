// Stand-in for the host platform's system property declaration: read from Java system properties.
package com.garvozo.ignition.common;

import java.util.function.Function;

public class SystemProp<T> {
    private final String name;
    private final String legacyName;
    private final String descriptionKey;
    private final T defaultValue;
    private final Function<String, T> parser;

    private SystemProp(String name, String legacyName, String descriptionKey, T defaultValue, Function<String, T> parser) {
        this.name = name;
        this.legacyName = legacyName;
        this.descriptionKey = descriptionKey;
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public static SystemProp<Integer> forInteger(String name, String legacyName, String descriptionKey, int defaultValue) {
        return new SystemProp<>(name, legacyName, descriptionKey, defaultValue, Integer::valueOf);
    }

    public String getName() {
        return name;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    /** The value set under the name (or the legacy name), else the default. */
    public T getValue() {
        String s = System.getProperty(name, System.getProperty(legacyName));
        return s == null ? defaultValue : parser.apply(s.trim());
    }
}
