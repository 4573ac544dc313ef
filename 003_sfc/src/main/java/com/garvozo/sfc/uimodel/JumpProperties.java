/*
 * Label property of jump and anchor elements, saved as element body text; "A" applies when unset.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface JumpProperties {

    // For both jump and anchor.
    public static final Property<String> JumpName = new BasicProperty<String>("jump-name", String.class, "A");
}
