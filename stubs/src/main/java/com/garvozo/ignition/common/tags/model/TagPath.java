// Stand-in for the host platform's tag path: a provider and a slash-separated path, compared ignoring case.
package com.garvozo.ignition.common.tags.model;

import java.io.Serializable;
import java.util.Locale;

public final class TagPath implements Serializable {
    private final String source;
    private final String path;

    public TagPath(String source, String path) {
        this.source = source;
        this.path = path;
    }

    /** The tag provider, e.g. "default". */
    public String getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagPath t && source.equalsIgnoreCase(t.source) && path.equalsIgnoreCase(t.path);
    }

    @Override
    public int hashCode() {
        return (source + "]" + path).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return "[" + source + "]" + path;
    }
}
