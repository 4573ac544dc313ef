// Stand-in for the host platform's tag path: a provider and a slash-separated path, compared ignoring case.
package com.garvozo.ignition.common.tags.model;

import java.io.Serializable;
import java.util.Locale;

public final class TagPath implements Serializable, com.garvozo.ignition.common.sqltags.model.TagPath {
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

    /** The path without the provider; the designer's tag drag and drop carries tag paths as the sqltags TagPath this implements. */
    @Override
    public String toStringPartial() {
        return path;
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
