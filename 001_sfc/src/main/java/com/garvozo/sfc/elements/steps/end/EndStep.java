/*
 * Step element for an end step; it adds nothing beyond passing the chart context and step
 * definition to AbstractChartElement.
 */
package com.garvozo.sfc.elements.steps.end;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.StepDefinition;

public class EndStep extends AbstractChartElement<StepDefinition> implements StepElement {

    public EndStep(ChartContext chartContext, StepDefinition definition) {
        super(chartContext, definition);
    }
}
