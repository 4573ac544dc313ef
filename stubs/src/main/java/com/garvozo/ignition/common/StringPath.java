// Stand-in for the host platform's slash-separated path, with "." and ".." resolved against a base.
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StringPath {
    private final List<String> parts;

    private StringPath(List<String> parts) {
        this.parts = List.copyOf(parts);
    }

    /** "a/b/c" gives the parts a, b, c; empty parts (doubled or edge slashes) are dropped. */
    public static StringPath parse(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            Arrays.stream(path.split("/")).map(String::trim).filter(p -> !p.isEmpty()).forEach(parts::add);
        }
        return new StringPath(parts);
    }

    /** Whether the path starts with "." or "..", i.e. is meant relative to another path. */
    public static boolean isRelative(StringPath path) {
        return !path.parts.isEmpty() && (path.parts.get(0).equals(".") || path.parts.get(0).equals(".."));
    }

    /** The path resolved against the base: "." parts are dropped, ".." parts go up one level. */
    public static StringPath removeRelative(StringPath path, StringPath base) {
        List<String> result = new ArrayList<>(base.parts);
        for (String part : path.parts) {
            if (part.equals("..")) {
                if (result.isEmpty()) {
                    throw new IllegalArgumentException("Path '" + path + "' goes above the root of '" + base + "'");
                }
                result.remove(result.size() - 1);
            } else if (!part.equals(".")) {
                result.add(part);
            }
        }
        return new StringPath(result);
    }

    /** The path without its last part; the root's parent is the root. */
    public StringPath getParentPath() {
        return new StringPath(parts.isEmpty() ? parts : parts.subList(0, parts.size() - 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath p && parts.equals(p.parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
