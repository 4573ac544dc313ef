// Stand-in for the host platform's context shared by every scope (gateway, client, designer).
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.tags.model.TagManager;

public interface CommonContext {
    /** The tags bound expressions subscribe to; null in a context without tags. */
    default TagManager getTagManager() {
        return null;
    }
}
