/*
 * Boolean properties for which sides of a link element connect: up and down default to on, left
 * and right to off.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface LinkProperties {

    /**
     * ChartUIElement.toXml repeats these defaults as fallbacks, and readLinkDirection stores only
     * values that differ from them, so all of these must change together.
     */
    final static Property<Boolean> Up = new BasicProperty<Boolean>("up", Boolean.class, true);
    final static Property<Boolean> Left = new BasicProperty<Boolean>("left", Boolean.class, false);
    final static Property<Boolean> Down = new BasicProperty<Boolean>("down", Boolean.class, true);
    final static Property<Boolean> Right = new BasicProperty<Boolean>("right", Boolean.class, false);
}
