/*
 * Runs each timer script's onTimer function again and again. Between the end of one run and the
 * next it waits the script's interval in milliseconds. Scheduling runs on the chart's execution
 * queue, the wait on a shared scheduler, and the script on this step's own queue, after which the
 * task schedules itself again. A volatile stopped flag and a generation counter are checked before
 * each stage and end a chain once stop is called or a newer start begins.
 */
package com.garvozo.sfc.elements.steps.action;

import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ExecutionQueue;
import com.garvozo.sfc.elements.steps.StepScriptRunner;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionTimerScriptManager {
    private final static ScheduledExecutorService SCHEDULER = ChartContext.SharedScheduler;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private volatile boolean stopped = false;

    /**
     * Advanced on each start, so that tasks scheduled before a stop do not keep rescheduling.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private final Map<ActionTimerScript, Future<?>> futures = new ConcurrentHashMap<>();
    private final ExecutionQueue scriptQueue;

    private final ChartContext context;
    private final StepScriptRunner scriptRunner;
    private final List<ActionTimerScript> timerScripts;

    public ActionTimerScriptManager(ChartContext context,
                                    StepScriptRunner scriptRunner,
                                    List<ActionTimerScript> timerScripts,
                                    MDCUtils.MDCDetails logDetails) {
        this.context = context;
        this.scriptRunner = scriptRunner;
        this.timerScripts = timerScripts;

        scriptQueue = new ExecutionQueue(ChartContext.SharedExecutor, logDetails, "scriptQueue");
    }

    public void start() {
        // Example: start gives generation 1, then stop and start give 2; a task from the first
        // chain still holds 1 and drops out, so each script keeps one chain, not two.
        generation.incrementAndGet();
        stopped = false;
        timerScripts.forEach(this::schedule);
        logger.debug("Timer script manager started.");
    }

    public void stop() {
        stopped = true;

        timerScripts.forEach((timerScript) -> {
            Future<?> f = futures.get(timerScript);
            // cancel(false) lets a script that is already running finish; a run that is already
            // queued is halted by the flag check instead.
            if (f != null) f.cancel(false);
        });
        logger.debug("Timer script manager stopped.");
    }

    public void pause() {
        // pausing is handled the same as stopping
        stop();
    }

    public void resume() {
        start();
    }

    private void schedule(ActionTimerScript timerScript) {
        schedule(timerScript, generation.get());
    }

    private void schedule(ActionTimerScript timerScript, int gen) {
        context.getExecutionQueue().submit(() -> {
            // Checked when the queued task runs, not when it is submitted, because stop may happen
            // in between.
            if (!stopped && gen == generation.get()) {
                Future<?> future = SCHEDULER.schedule(
                        new ScheduledExecution(timerScript, gen),
                        timerScript.getInterval(),
                        TimeUnit.MILLISECONDS
                );

                futures.put(timerScript, future);
            }
        });
    }

    private class ScheduledExecution implements Runnable {
        private final ActionTimerScript timerScript;
        private final int gen;

        private ScheduledExecution(ActionTimerScript timerScript, int gen) {
            this.timerScript = timerScript;
            this.gen = gen;
        }

        @Override
        public void run() {
            // Removed once the wait fires, so stop only cancels waits that are still pending.
            futures.remove(timerScript); // remove from futures map
            scriptQueue.submit(() -> {
                if (!stopped && gen == generation.get()) {
                    scriptRunner.invoke(timerScript.getScript(), "onTimer");
                    // Rescheduled only after the script returns, so a slow script delays its own
                    // next run instead of overlapping it.
                    schedule(timerScript, gen); // reschedule
                }
            });
        }
    }
}
