/*
 * Base for concrete elements. It holds the chart context and the definition given at construction,
 * and the type parameter lets subclasses return their own definition type from getDefinition
 * without a cast.
 */
package com.garvozo.sfc.api.elements;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.definitions.ElementDefinition;

/**
 * A chart element that keeps its chart's context and its own definition.
 */
public abstract class AbstractChartElement<T extends ElementDefinition> implements ChartElement {

    private final ChartContext chartContext;
    private final T definition;

    /**
     * Neither argument is checked; both are stored as given.
     */
    protected AbstractChartElement(ChartContext chartContext, T definition) {
        this.chartContext = chartContext;
        this.definition = definition;
    }

    public ChartContext getChartContext() {
        return chartContext;
    }

    @Override
    public T getDefinition() {
        return definition;
    }
}
