/*
 * Runs an action step's scripts as the step changes state. Activation calls onStart from the start
 * script, if one is set, and then starts the timer scripts. Deactivation stops the timers before
 * it calls onStop. Cancel, pause and resume only stop or restart the timers. All the scripts share
 * one StepScriptRunner, and so share its function cache and its optional onError handler.
 */
package com.garvozo.sfc.elements.steps.action;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.AbstractChartElement;
import com.garvozo.sfc.api.elements.StepController;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.definitions.StepDefinition;
import com.garvozo.sfc.elements.steps.ScriptContext;
import com.garvozo.sfc.elements.steps.StepScriptRunner;

import java.util.List;

public class ActionStep extends AbstractChartElement<StepDefinition> implements StepElement {

    private final StepScriptRunner scriptRunner;
    private final ActionTimerScriptManager timerScriptManager;

    public ActionStep(ChartContext chartContext, StepDefinition stepDefinition, ScopeContext scopeContext) {
        super(chartContext, stepDefinition);

        // Used only to tag the timer scripts' log details as "sfc-step-name".
        String stepName = (String) stepDefinition.getProperties().getOrDefault(ActionStepProperties.Name);

        ScriptContext scriptContext = new ScriptContext(getChartContext(), scopeContext);

        // With a handler script set, a failure in any of this step's scripts first calls onError,
        // and the chart is aborted only if that also fails.
        if (getDefinition().getProperties().contains(ActionStepProperties.ERROR_HANDLER_SCRIPT)) {
            String script = (String) getDefinition().getProperties().get(ActionStepProperties.ERROR_HANDLER_SCRIPT);
            scriptRunner = new StepScriptRunner(getChartContext(), scriptContext, new StepScriptRunner.ErrorHandler(script, "onError"));
        }
        else {
            scriptRunner = new StepScriptRunner(getChartContext(), scriptContext);
        }

        // A step with no timer scripts gets an empty list, so the timer manager schedules nothing.
        List<ActionTimerScript> timerScripts = Lists.newArrayList(getDefinition()
                .getProperties()
                .getNonNull(ActionStepProperties.TIMER_SCRIPTS, new ActionTimerScript[]{}));
        timerScriptManager = new ActionTimerScriptManager(
                getChartContext(),
                scriptRunner,
                timerScripts,
                chartContext.getLogDetails().extend("sfc-step-name", stepName)
        );
    }

    @Override
    public void activateStep(StepController controller) {
        PropertySet properties = getDefinition().getProperties();

        if (properties.contains(ActionStepProperties.START_SCRIPT)) {
            String startScript = (String) properties.get(ActionStepProperties.START_SCRIPT);
            scriptRunner.invoke(startScript, "onStart");
        }

        timerScriptManager.start();
    }

    @Override
    public void deactivateStep() {
        // Timers stop first, so a timer run still waiting in its queue sees the stopped flag and
        // is skipped rather than running after onStop.
        timerScriptManager.stop();

        PropertySet properties = getDefinition().getProperties();

        if( properties.contains(ActionStepProperties.STOP_SCRIPT) ) {
            String stopScript = (String) properties.get(ActionStepProperties.STOP_SCRIPT);
            scriptRunner.invoke(stopScript, "onStop");
        }
    }

    @Override
    public void cancelStep() {
        // Unlike deactivation, cancelling skips the stop script.
        timerScriptManager.stop();
    }

    @Override
    public void pauseStep() {
        timerScriptManager.pause();
    }

    @Override
    public void resumeStep(StepController controller) {
        // Each timer's interval starts over from the resume, not from the time left at the pause.
        timerScriptManager.resume();
    }
}
