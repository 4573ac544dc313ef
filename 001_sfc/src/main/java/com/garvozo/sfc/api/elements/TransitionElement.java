package com.garvozo.sfc.api.elements;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.definitions.TransitionDefinition;

/**
 * A transition of a running chart: while active it tells its listener when its condition holds.
 */
public interface TransitionElement extends ChartElement {

    @Override
    TransitionDefinition getDefinition();

    /**
     * onTransition receives the transition itself, so one listener can tell several transitions
     * apart.
     */
    void setListener(TransitionListener listener);

    void activateTransition();

    void deactivateTransition();

    void pauseTransition();

    void resumeTransition();

    /**
     * The value of the condition when it was last evaluated, or null.
     */
    QualifiedValue getMostRecentValue();

    @FunctionalInterface
    interface TransitionListener {
        void onTransition(TransitionElement transition);
    }
}
