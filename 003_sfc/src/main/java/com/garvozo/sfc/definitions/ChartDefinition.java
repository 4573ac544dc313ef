/*
 * Captures a chart's runtime definition from its UI model: the begin element of the compiled
 * element graph, plus the execution mode, flags and lifecycle scripts read once from the model at
 * construction. The constructor rejects parallel-section models. When the begin element is a step
 * whose INPUTS property holds an expression parameter collection, it also records the name of that
 * collection's key parameter. The getters only return these stored values, with the key name
 * wrapped in an Optional.
 */
package com.garvozo.sfc.definitions;

import com.garvozo.sfc.elements.steps.ExpressionParam;
import com.garvozo.sfc.elements.steps.ExpressionParamCollection;
import com.garvozo.sfc.elements.steps.begin.BeginStepProperties;
import com.garvozo.sfc.uimodel.ChartUIModel;

import java.util.Optional;

public class ChartDefinition {

    private final ElementDefinition beginElement;
    private final ChartExecutionMode executionMode;
    private final boolean hotEditable;
    private final boolean persistState;
    private final boolean redundantSync;
    private final String onStartScript;
    private final String onStopScript;
    private final String onCancelScript;
    private final String onAbortScript;
    private final String onRedundantFailoverScript;
    private final String keyParamName;

    private final ChartUIModel model;

    public ChartDefinition(ChartUIModel model, ElementDefinition beginElement) {
        // Parallel-section models are rejected with IllegalArgumentException before any field is
        // assigned.
        if (model.isParallelSectionModel()) {
            throw new IllegalArgumentException("Cannot create a chart definition out of a parallel model");
        }

        this.model = model;
        this.beginElement = beginElement;
        // Settings are copied from the model here, so later changes to the model show up only
        // through getModel, not through these getters.
        this.executionMode = model.getExecutionMode();
        this.hotEditable   = model.isHotEditable();
        this.persistState = model.isPersistState();
        this.redundantSync = model.isRedundantSync();
        this.onStartScript = model.getOnStartScript();
        this.onStopScript = model.getOnStopScript();
        this.onCancelScript = model.getOnCancelScript();
        this.onAbortScript = model.getOnAbortScript();
        this.onRedundantFailoverScript = model.getOnRedundantFailoverScript();

        // keyName stays null unless the begin element is a StepDefinition whose INPUTS property is
        // set and contains a key parameter; a transition as begin element, or a step without
        // inputs, leaves the chart with no key.
        String keyName = null;
        if (beginElement instanceof StepDefinition) {
            ExpressionParamCollection params =
                    (ExpressionParamCollection) ((StepDefinition) beginElement).getProperties().get(BeginStepProperties.INPUTS);
            if (params != null) {
                Optional<ExpressionParam> key = params.findKeyParam();
                if (key.isPresent()) {
                    keyName = key.get().getName();
                }
            }
        }
        this.keyParamName = keyName;
    }

    public ChartUIModel getModel() {
        return model;
    }

    public ElementDefinition getBeginElement() {
        return beginElement;
    }

    public ChartExecutionMode getExecutionMode() {
        return executionMode;
    }

    public String getOnAbortScript() {
        return onAbortScript;
    }

    public String getOnCancelScript() {
        return onCancelScript;
    }

    public String getOnStartScript() {
        return onStartScript;
    }

    public String getOnStopScript() {
        return onStopScript;
    }

    public String getOnRedundantFailoverScript() {
        return onRedundantFailoverScript;
    }

    public boolean isHotEditable() {
        return hotEditable;
    }

    public boolean isPersistState() {
        return persistState;
    }

    public boolean isRedundantSync() {
        return redundantSync;
    }

    /**
     * Empty when no key parameter was found at construction.
     */
    public Optional<String> getKeyParamName() {
        return Optional.ofNullable(keyParamName);
    }
}
