package com.garvozo.sfc.api.elements;

import java.util.function.Consumer;

/**
 * Runs a step's work off the chart's execution queue; the step finishes deactivating, pausing or
 * cancelling only once that work has returned.
 */
public interface StepController {

    void execute(Consumer<StepController> stepWork);
}
