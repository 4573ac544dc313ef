/*
 * Looks up a step delegate by its factory id, giving an absent Optional when none matches.
 */
package com.garvozo.sfc.api;

import com.google.common.base.Optional;

public interface StepRegistry {

    Optional<? extends StepDelegate> getStepFactory(String factoryId);
}
