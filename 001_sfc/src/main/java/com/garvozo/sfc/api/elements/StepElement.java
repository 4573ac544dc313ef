package com.garvozo.sfc.api.elements;

import com.garvozo.sfc.definitions.StepDefinition;

/**
 * The work of one step. Its container calls these as the step's state changes; a step with long
 * running work hands it to the controller.
 */
public interface StepElement extends ChartElement {

    @Override
    StepDefinition getDefinition();

    /**
     * Every hook does nothing by default, so a step overrides only the changes it cares about.
     * Only activate and resume receive the controller.
     */
    default void activateStep(StepController controller) {
    }

    default void deactivateStep() {
    }

    default void cancelStep() {
    }

    default void pauseStep() {
    }

    default void resumeStep(StepController controller) {
    }
}
