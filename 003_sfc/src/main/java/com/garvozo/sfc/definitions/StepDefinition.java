/*
 * Describes a step as a property set; the factory id read from that set decides whether the step
 * counts as a begin or an end step.
 */
package com.garvozo.sfc.definitions;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.sfc.elements.steps.ChartStepProperties;

import java.util.UUID;

public class StepDefinition extends ElementDefinition {
    private final PropertySet properties;

    public StepDefinition(UUID elementId) {
        this(elementId, new BasicPropertySet());
    }

    public StepDefinition(UUID elementId, PropertySet properties) {
        super(elementId);
        this.properties = properties;
    }

    public String getFactoryId() {
        return properties.get(ChartStepProperties.FactoryId);
    }

    public boolean isBeginStep() {
        // The literal is on the left, so a missing factory id gives false rather than a
        // NullPointerException.
        return "begin-step".equals(getFactoryId());
    }

    public boolean isEndStep() {
        return "end-step".equals(getFactoryId());
    }

    public PropertySet getProperties() {
        return properties;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.Step;
    }
}
