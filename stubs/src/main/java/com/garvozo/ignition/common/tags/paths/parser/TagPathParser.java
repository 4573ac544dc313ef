// Stand-in for the host platform's tag path parser: "[provider]Folder/Tag".
package com.garvozo.ignition.common.tags.paths.parser;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Arrays;
import java.util.stream.Collectors;

public class TagPathParser {
    private TagPathParser() {
    }

    /** Parses "[provider]Folder/Tag"; a missing provider, empty path or empty path part is refused. */
    public static TagPath parse(String text) {
        String s = text == null ? "" : text.trim();
        int close = s.indexOf(']');
        if (!s.startsWith("[") || close < 2) {
            throw new IllegalArgumentException("Not a tag path (expected [provider]path): '" + text + "'");
        }
        String provider = s.substring(1, close).trim();
        String[] parts = s.substring(close + 1).split("/", -1);
        if (Arrays.stream(parts).anyMatch(p -> p.trim().isEmpty()) || provider.isEmpty()) {
            throw new IllegalArgumentException("Not a tag path (empty part): '" + text + "'");
        }
        return new TagPath(provider, Arrays.stream(parts).map(String::trim).collect(Collectors.joining("/")));
    }
}
