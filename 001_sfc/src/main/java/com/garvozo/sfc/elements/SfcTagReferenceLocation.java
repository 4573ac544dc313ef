/*
 * Builds a tag reference location that records where in a chart a tag is referenced: the chart
 * resource, the calling function and, when given, the element plus its step and enclosing-chart
 * details. A static factory fills a builder in stages and hands it to a private constructor, so
 * the factory is the only way to create instances.
 */
package com.garvozo.sfc.elements;

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.elements.steps.enclosing.EnclosingStepProperties;

import javax.annotation.Nullable;

public class SfcTagReferenceLocation extends TagReferenceLocation {
    public static SfcTagReferenceLocation from(ChartContext context, @Nullable ElementDefinition element, String function) {
        Builder builder = builder(context.getResourceId());

        // The "element" key starts as "Chart" and is set again below when an element is supplied.
        builder
                .setFunction(function)
                .set("element", "Chart");

        // A null element marks a chart-level reference, which keeps only the resource, function
        // and "Chart".
        if (element != null) {
            builder.set("step", element.getElementId().toString());
            builder.set("element", element.getElementType().name());

            if (element instanceof StepDefinition) {
                StepDefinition def = (StepDefinition) element;
                builder.set("name", (String) def.getProperties().get(ChartStepProperties.Name));
                builder.set("enclosingChartPath",
                        (String) def.getProperties().get(EnclosingStepProperties.CHART_PATH));

                // Enclosing-chart keys are added only when the chart scope has a "parent"
                // sub-scope.
                PyChartScope parentScope = context.getChartScope().getSubScope("parent");
                if (parentScope != null) {
                    PyChartScope enclosingStep = context.getChartScope().getSubScope("enclosingStep");
                    builder.set("enclosedChartPath", parentScope.get("chartPath").toString());
                    builder.set("enclosingChartElementName", enclosingStep.get("name").toString());
                    builder.set("enclosingChartElementId", enclosingStep.get("id").toString());
                }
            }
        }

        return new SfcTagReferenceLocation(builder);
    }

    private SfcTagReferenceLocation(
            Builder builder) {

        super(builder);
    }
}
