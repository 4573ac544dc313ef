// Stand-in for the host platform's tag path as tag drag and drop carries it: a tag provider (source) and a path below it.
package com.garvozo.ignition.common.sqltags.model;

import org.apache.commons.lang3.StringUtils;

public interface TagPath {
    /** The tag provider, or blank for the default one. */
    String getSource();

    /** The path without the provider, e.g. "folder/tag". */
    String toStringPartial();

    /** The path with its provider, e.g. "[default]folder/tag", or only the path when the provider is blank. */
    default String toStringFull() {
        return StringUtils.isBlank(getSource()) ? toStringPartial() : "[" + getSource() + "]" + toStringPartial();
    }
}
