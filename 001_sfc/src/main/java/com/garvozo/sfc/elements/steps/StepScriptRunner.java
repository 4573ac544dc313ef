/*
 * Runs a named function from a step's script text, and turns any failure into one error-handler
 * call or a chart abort. Each script text is compiled and executed once to collect its top-level
 * names, with this step's ScriptContext bound as "context". The function found is cached and is
 * called with the chart scope and the step scope, under a script description naming the chart path
 * and step.
 */
package com.garvozo.sfc.elements.steps;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.util.ChartExecutionException;
import com.garvozo.sfc.util.PyCompiler;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyJavaType;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class StepScriptRunner {

    private final ChartContext chartContext;
    private final ScriptContext scriptContext;

    /**
     * Absent when no handler script was given; then any failure aborts the chart directly.
     */
    private final Optional<ErrorHandler> errorHandler;

    /**
     * Keyed by function name and script text. A failed compile or missing function caches nothing,
     * because computeIfAbsent stores no null result.
     */
    private final Map<String, PyObject> functionObjects = Maps.newConcurrentMap();


    public StepScriptRunner(ChartContext chartContext, ScriptContext scriptContext) {
        this(chartContext, scriptContext, null);
    }

    public StepScriptRunner(ChartContext chartContext, ScriptContext scriptContext, ErrorHandler errorHandler) {
        this.chartContext = chartContext;
        this.scriptContext = scriptContext;

        this.errorHandler = Optional.fromNullable(errorHandler);
    }


    public void invoke(String script, String function) {
        invoke(script, function, true);
    }

    /**
     * attemptRecovery is true only on the first call; the handler runs with false, so a failing
     * handler aborts the chart instead of calling itself again.
     */
    private void invoke(String script, String function, boolean attemptRecovery) {
        String stepName = (String) getStepVar("name");

        try {
            PyObject functionObject = getFunctionObject(script, function);
            // A script that fails to compile, or that never defines the name, also lands here,
            // because getFunctionObject returns null for both.
            if (functionObject == null || !functionObject.isCallable()) {
                throw new Exception(String.format("function '%s' not defined.", function));
            }

            PyObject[] pyArgs = {
                    scriptContext.getChartScope(),
                    scriptContext.getStepScope()
            };
            // Set our script context
            com.garvozo.ignition.common.script.ScriptContext.setDescription(
                    String.format(
                            "SFC - %s.%s",
                            scriptContext.getChartScope().get("chartPath"),
                            stepName
                    )
            );
            // Exactly two positional arguments are passed, so the script function must accept the
            // chart scope and then the step scope.
            chartContext.getScriptManager().runFunction(functionObject, pyArgs);
        } catch (Throwable t) {
            if (attemptRecovery && errorHandler.isPresent()) {
                PyChartScope stepScope = (PyChartScope) scriptContext.getStepScope();
                // Stored before the handler runs so its function can read the failure from the
                // step scope it receives as its second argument.
                stepScope.setVariable("abortCause", t);   // store the abort cause for use by the error handler
                invoke(errorHandler.get().script, errorHandler.get().function, false);
            } else {
                // With no step name the source is just "Script"; a step named Fill gives
                // "Script[Step:Fill]".
                String src = String.format("Script%s", stepName == null ? "" : String.format("[Step:%s]", stepName));
                chartContext.abort(new ChartExecutionException(src, t));
            }
        } finally {
            // Clear our script context
            com.garvozo.ignition.common.script.ScriptContext.clear();
        }
    }

    private Object getStepVar(String var) {
        return scriptContext != null && scriptContext.getStepScope() != null ?
                scriptContext.getStepScope().get(var) : null;
    }

    private PyObject getFunctionObject(final String script, final String function) {
        // Because the key joins name and text, "onStart" and "onStop" taken from the same script
        // text are cached apart, and each compiles that text on its own.
        return functionObjects.computeIfAbsent(function + "\n" + script, k -> {
            try {
                PyCode code = PyCompiler.compile(chartContext.getScriptManager(), script);
                return runCode(code).get(Py.newStringOrUnicode(function));
            } catch (Exception e) {
                return null;
            }
        });
    }

    private PyStringMap runCode(PyCode code) throws Exception {
        ScriptManager scriptManager = chartContext.getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();

        locals.__setitem__("context", PyJavaType.wrapJavaObject(scriptContext));

        // The same map serves as globals and locals, so the functions defined here keep it as
        // their globals and still see "context" when called later.
        scriptManager.runCode(code, locals, locals);
        return locals;
    }


    public static class ErrorHandler {
        private final String script;
        private final String function;

        public ErrorHandler(String script, String function) {
            this.script = script;
            this.function = function;
        }
    }
}
