package com.garvozo.sfc;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

/**
 * Chart-level properties; RUN_ALWAYS is keyed "Chart.RunAlways" and is false unless set.
 */
public interface ChartProperties {

    // Whether the chart should keep running always
    Property<Boolean> RUN_ALWAYS = new BasicProperty<Boolean>("Chart.RunAlways", Boolean.class, false);
}
