package com.garvozo.sfc.designer.api;

/**
 * An interface for provider-based configuration editors. Intended to be used by providers of SFC step types to
 * associate the necessary configuration editor.
 */
public interface StepConfigRegistry {
    /**
     * Associates an ID with the corresponding step {@link StepConfigFactory configuration factory}.
     * A module hook that is dependent on this step editor should map during its startup method
     */
    void register(String stepFactoryId, StepConfigFactory configFactory);
}
