/*
 * Runs a named function from a step's script, passing the chart scope and the step scope as its
 * two arguments. Function objects are compiled and looked up once per function name and source,
 * then cached. A failure first runs the optional error handler once, with the cause stored in the
 * step scope, and aborts the chart if there is no handler or the handler itself fails.
 */
package com.garvozo.sfc.elements.steps;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.definitions.ElementDefinition;
import com.garvozo.sfc.elements.SfcTagReferenceLocation;
import com.garvozo.sfc.util.ChartExecutionException;
import com.garvozo.sfc.util.PyCompiler;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyJavaType;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class StepScriptRunner {

    /**
     * Names the script source and the function that run when a step function fails.
     */
    public static class ErrorHandler {

        private final String script;
        private final String function;

        public ErrorHandler(String script, String function) {
            this.script = script;
            this.function = function;
        }
    }

    /**
     * Keyed by function name and script source. A lookup that yields null is not stored,
     * so it is retried on the next call.
     */
    private final Map<String, PyObject> functionObjects = Maps.newConcurrentMap();
    private final ChartContext chartContext;
    private final ElementDefinition definition;
    private final ScriptContext scriptContext;
    private final ErrorHandler errorHandler;

    public StepScriptRunner(ChartContext chartContext, ElementDefinition definition, ScriptContext scriptContext) {
        this(chartContext, definition, scriptContext, null);
    }

    public StepScriptRunner(ChartContext chartContext, ElementDefinition definition, ScriptContext scriptContext, ErrorHandler errorHandler) {
        this.chartContext = chartContext;
        this.definition = definition;
        this.scriptContext = scriptContext;
        this.errorHandler = errorHandler;
    }

    public void invoke(String script, String function) {
        invoke(script, function, true);
    }

    private void invoke(String script, String function, boolean attemptRecovery) {
        // The step name comes from the step scope and is null when there is no scope or no "name"
        // variable.
        String stepName = (String)getStepVar("name");
        // Pushes a script context that labels the call with the chart path and step name;
        // try-with-resources pops it when the call ends.
        try (com.garvozo.ignition.common.script.ScriptContext.ContextCloseable ignored = com.garvozo.ignition.common.script.ScriptContext.push(
            (context) -> context.description(
                String.format("SFC - %s.%s", chartContext.getChartPath(), stepName)
                ).tagReferenceLocation(SfcTagReferenceLocation.from(chartContext, definition, function))
                .project(chartContext.getResourceId().getResourceCollectionName())
        )) {
            PyObject functionObject = getFunctionObject(script, function);
            // A missing or non-callable function is thrown here, so it takes the same recovery or
            // abort path as a runtime error.
            if (functionObject == null || !functionObject.isCallable()) {
                throw new Exception(String.format("function '%s' not defined.", function));
            }
            PyObject[] pyArgs = {scriptContext.getChartScope(), scriptContext.getStepScope()};
            chartContext.getScriptManager().runFunction(functionObject, pyArgs);
        } catch (Throwable t) {
            // The handler runs with attemptRecovery false, so an error inside it aborts the chart
            // instead of invoking the handler again.
            if (attemptRecovery && errorHandler != null) {
                PyChartScope stepScope = (PyChartScope) scriptContext.getStepScope();
                stepScope.setVariable("abortCause", t);
                invoke(errorHandler.script, errorHandler.function, false);
            } else {
                // For a step named "Fill" the source reads "Script[Step:Fill]"; with no name it is
                // just "Script".
                String src = String.format("Script%s", stepName == null ? "" : String.format("[Step:%s]", stepName));
                chartContext.abort(new ChartExecutionException(src, t));
            }
        }
    }

    private Object getStepVar(String var){
        return (scriptContext != null && scriptContext.getStepScope() != null) ? scriptContext.getStepScope().get(var) : null;
    }

    private PyObject getFunctionObject(String script, String function) {
        // The newline joins the two parts of the key. A compile or execution error returns null,
        // which computeIfAbsent does not store.
        return functionObjects.computeIfAbsent(function + "\n" + script, (k) -> {
            try {
                PyCode code = PyCompiler.compile(chartContext.getScriptManager(), script);
                return runCode(code).get(Py.newStringOrUnicode(function));
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * Executes the module code in fresh locals with "context" bound to the script context, then
     * returns those locals so the defined function can be fetched by name.
     */
    private PyStringMap runCode(PyCode code) throws Exception {
        ScriptManager scriptManager = chartContext.getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();
        locals.__setitem__("context", PyJavaType.wrapJavaObject(scriptContext));
        scriptManager.runCode(code, locals, locals);
        return locals;
    }
}
