// Stand-in for the host platform's MDC helpers over slf4j's MDC: key/value sets that tag log output.
package com.garvozo.ignition.common.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;

public class MDCUtils {
    private MDCUtils() {
    }

    /** A put set of MDC entries; closing takes them out again. */
    public interface MDCCloseable extends AutoCloseable {
        @Override
        void close();
    }

    /** Details from alternating keys and values, e.g. ("chart", "a/b", "id", "..."). */
    public static MDCDetails createDetails(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        Map<String, String> entries = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            entries.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new MDCDetails(entries);
    }

    /**
     * A fixed set of MDC entries. put() applies them and gives a closeable that restores what the
     * thread had before; closing the details themselves removes their keys.
     */
    public static final class MDCDetails implements MDCCloseable {
        private final Map<String, String> entries;

        private MDCDetails(Map<String, String> entries) {
            this.entries = Collections.unmodifiableMap(entries);
        }

        public MDCCloseable put() {
            Map<String, String> previous = new HashMap<>();
            entries.forEach((k, v) -> {
                previous.put(k, MDC.get(k));
                set(k, v);
            });
            return () -> previous.forEach(MDCDetails::set);
        }

        /** These details plus one more entry. */
        public MDCDetails extend(String key, String value) {
            Map<String, String> copy = new LinkedHashMap<>(entries);
            copy.put(key, value);
            return new MDCDetails(copy);
        }

        @Override
        public void close() {
            entries.keySet().forEach(MDC::remove);
        }

        private static void set(String key, String value) {
            if (value == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, value);
            }
        }

        @Override
        public String toString() {
            return entries.toString();
        }
    }
}
