package com.garvozo.sfc.elements.steps;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.util.ChartExecutionException;
import com.garvozo.sfc.util.ScopeResolver;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.python.core.PyDictionary;
import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposed to step scripts as the "context" local, giving them the chart and step scopes plus
 * abort, pause, sync and scope lookup.
 */
public class ScriptContext {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ChartContext chartContext;
    private final ScopeContext scope;
    
    public ScriptContext(ChartContext chartContext, ScopeContext scope) {
        this.chartContext = chartContext;
        this.scope = scope;
    }

    public PyDictionary getChartScope() {
        return scope.getChartScope();
    }

    public PyDictionary getStepScope() {
        return scope.getStepScope();
    }

    /**
     * Abort the chart.
     *
     * @param cause a description of why the instance was aborted
     */
    public void abort(String cause) {
        logger.debug("abort() called from script: {}", cause);
        // The source reads "Script" alone when there is no step scope, or for example
        // "Script[Step:Fill]" for a step named Fill.
        String src = String.format("Script%s", getStepScope() == null ? "" : String.format("[Step:%s]", getStepScope().get("name")));

        chartContext.abort(new ChartExecutionException(src, cause));
    }

    /**
     * Pause the chart.
     */
    public void pause() {
        logger.info("pause() called from script.");

        chartContext.pause();
    }

    /**
     * A helper method which will only allow one script to run at a time, per chart.
     *
     * @param function the function to synchronize/execute
     */
    public void sync(PyFunction function) {
        Lock sync = null;
        try {
            // The lock lives in the chart scope under "sync", so every script of this chart shares
            // one fair lock. A non-Lock already stored under that key makes the cast fail, and the
            // error is only logged.
            sync = (Lock) getChartScope().computeIfAbsent("sync", (o) -> new ReentrantLock(true));
            sync.lock();
            chartContext.getScriptManager().runFunction(function, new PyObject[0]);
        }
        catch (Throwable t) {
            // Errors from the function are logged and swallowed, so the chart is not aborted.
            logger.error("Error invoking synchronized function: " + t.getMessage(), t);
        } finally {
            // Null when the lookup or cast failed before a lock was taken, so there is nothing to
            // unlock.
            if( sync != null ) sync.unlock();
        }
    }

    /**
     * Resolve a {@link com.garvozo.sfc.api.ChartScope} relative to this script's scope.
     *
     * @param scopeId the extension of the scope to resolve
     * @return the resolved dictionary
     * @throws IllegalArgumentException if a dictionary with the given <tt>scopeId</tt> cannot be found
     */
    public PyChartScope resolve(String scopeId) {
        PyChartScope ret = new ScopeResolver(scope, chartContext.getScopeLocator()).resolve(scopeId);

        // A missing scope is an error for the script rather than a None result.
        if (ret == null) {
            throw new IllegalArgumentException("The scope '" + scopeId + "' cannot be found.");
        }
        return ret;
    }
}
