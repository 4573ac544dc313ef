package com.garvozo.sfc.api;

import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.sfc.api.elements.ChartElement;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The running chart as its elements see it: its scope, its elements, scripting, abort and pause,
 * debugging and the gateway. Every element of a chart instance is handed the same context.
 */
public interface ChartContext {

    /**
     * Timers of all charts: running times, action step timer scripts and transition timeouts.
     */
    ScheduledExecutorService SharedScheduler = Executors.newScheduledThreadPool(
        Math.max(2, Runtime.getRuntime().availableProcessors()), SharedThreads.factory("sfc-scheduler"));

    /**
     * Runs the execution queues of all charts and their parallel branches.
     */
    ExecutorService SharedExecutor = Executors.newCachedThreadPool(SharedThreads.factory("sfc-executor"));

    MDCUtils.MDCDetails getLogDetails();

    ScopeLocator getScopeLocator();

    boolean isRunning();

    void pause();

    void abort(Throwable cause);

    ExecutionQueue getExecutionQueue();

    PyChartScope getChartScope();

    ChartElement getElement(UUID elementId);

    GatewayContext getGatewayContext();

    ScriptManager getScriptManager();

    UUID getInstanceId();

    ProjectResourceId getResourceId();

    String getChartPath();

    /**
     * Whether the chart should stop at this step before activating it.
     */
    boolean shouldDebug(UUID stepId);

    /**
     * Blocks until the chart is told to step, resume or stop.
     */
    void debug();

    /**
     * Daemon threads, named after their pool, for the shared executors.
     */
    final class SharedThreads {
        private SharedThreads() {
        }

        /**
         * Each pool gets its own counter, so threads are named "sfc-executor-1", "sfc-executor-2"
         * and so on. Because they are daemon threads, neither pool keeps the JVM alive.
         */
        static ThreadFactory factory(String name) {
            AtomicInteger count = new AtomicInteger();
            return r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            };
        }
    }
}
