/*
 * Properties of a parallel element: its nested chart model and an optional cancel condition.
 */
package com.garvozo.sfc.uimodel;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface ParallelProperties {

    /**
     * Children has no default; toXml writes the nested model only when it is set, while fromXml
     * always sets one.
     */
    Property<ChartUIModel> Children = new BasicProperty<>("parallel-children", ChartUIModel.class);

    Property<Boolean> EnableCancelCondition = new BasicProperty<>("enable-cancel-condition", Boolean.class, false);
    Property<String> CancelCondition = new BasicProperty<>("cancel-condition", String.class, "");
}
