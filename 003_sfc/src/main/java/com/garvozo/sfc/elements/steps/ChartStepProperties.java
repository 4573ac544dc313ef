/*
 * Property keys shared by chart steps, each with a name, a value type and, for three of the four,
 * a default; step delegates read and write element values through these keys.
 */
package com.garvozo.sfc.elements.steps;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import org.json.JSONObject;

public interface ChartStepProperties {

    Property<String> Name = new BasicProperty<>("name", String.class, "S1");
    Property<Boolean> Breakpoint = new BasicProperty<>("breakpoint", Boolean.class, false);
    /**
     * Unlike the other keys here, no default value is passed.
     */
    Property<String> FactoryId = new BasicProperty<>("factory-id", String.class);
    
    Property<JSONObject> AssociatedData = new BasicProperty<>("associated-data", JSONObject.class, new JSONObject());

}
