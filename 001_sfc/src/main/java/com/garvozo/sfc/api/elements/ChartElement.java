package com.garvozo.sfc.api.elements;

import com.garvozo.sfc.definitions.ElementDefinition;

/**
 * One element of a running chart, built from its compiled definition.
 */
public interface ChartElement {

    ElementDefinition getDefinition();
}
