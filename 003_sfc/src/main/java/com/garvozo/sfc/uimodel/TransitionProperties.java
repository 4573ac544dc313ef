/*
 * Properties of a transition: the expression, written as element body, and timeout settings,
 * written as attributes only when they differ from these defaults.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface TransitionProperties {
    /**
     * An unset expression is written as "true". The timeout delay and flag are plain strings
     * coerced from attributes without further parsing in this package.
     */
    Property<String> Expression = new BasicProperty<>("transition-expression", String.class, "true");
    Property<Boolean> TimeoutEnabled = new BasicProperty<>("timeout-enabled", Boolean.class, false);
    Property<String> TimeoutDelay = new BasicProperty<>("timeout-delay", String.class, "60000");
    Property<String> TimeoutFlag = new BasicProperty<>("timeout-flag", String.class, "");
}
