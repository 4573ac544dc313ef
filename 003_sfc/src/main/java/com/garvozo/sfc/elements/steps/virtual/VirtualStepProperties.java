/*
 * Declares a virtual step's factory id and its nextElementIds string property, which defaults to
 * an empty string.
 */
package com.garvozo.sfc.elements.steps.virtual;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface VirtualStepProperties {

    String FACTORY_ID = "virtual-step";


    Property<String> NextElementIds = new BasicProperty<String>("nextElementIds", String.class, "");
}
