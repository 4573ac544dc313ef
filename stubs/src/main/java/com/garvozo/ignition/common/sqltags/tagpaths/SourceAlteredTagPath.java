// Stand-in for the host platform's tag path that names another provider (source) than the path it wraps.
package com.garvozo.ignition.common.sqltags.tagpaths;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.Objects;

public class SourceAlteredTagPath implements TagPath {
    private final TagPath path;
    private final String source;

    public SourceAlteredTagPath(TagPath path, String source) {
        this.path = path;
        this.source = source;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String toStringPartial() {
        return path.toStringPartial();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SourceAlteredTagPath p && path.equals(p.path) && Objects.equals(source, p.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, source);
    }

    @Override
    public String toString() {
        return toStringFull();
    }
}
