package com.garvozo.sfc;

import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.sfc.api.ExecutionQueue;
import com.garvozo.sfc.api.elements.ChartElement;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.LoggerFactory;

/**
 * ExecutionContext is designed to lock a chart into a single queue when executing it.
 * It also provides a completion future for handlers wishing to be notified when chart execution is complete.
 */
public class ExecutionContext {

    /**
     * Completed by code outside this class; only the first constructor attaches a completion
     * logger, so a context built on an existing queue finishes silently.
     */
    private final CompletableFuture<ChartElement> future = new CompletableFuture<>();
    private final ExecutionQueue queue;

    /**
     * Creates a context with its own execution queue on the given executor. A debug message is logged
     * once the completion future finishes.
     */
    public ExecutionContext(ExecutorService executor, MDCUtils.MDCDetails logDetails, String logId) {

        // Each context made this way gets a fresh queue, so charts started here do not share
        // ordering with any other context.
        this.queue = new ExecutionQueue(executor, logDetails);

        // Runs whether the future completes normally or exceptionally; the MDC details are
        // re-applied because the callback may run on whatever thread completes the future.
        this.future.whenComplete((e, t) -> {
            try (MDCUtils.MDCCloseable c = logDetails.put()) {
                LoggerFactory.getLogger(getClass()).debug("[{}] Execution context finished", logId);
            }
        });
    }

    /**
     * Creates a context that continues execution on an existing queue.
     */
    public ExecutionContext(ExecutionQueue queue) {
        // Shares the caller's queue so that work submitted through this context is ordered with
        // the existing chart execution.
        this.queue = queue;
    }

    public ExecutionQueue getQueue() {
        return queue;
    }

    public CompletableFuture<ChartElement> completionFuture() {
        return future;
    }

    /**
     * Every lock must be paired with unlock on the same queue, or the transaction begun on it
     * stays open.
     */
    public void lock() {
        queue.beginTransaction();
    }

    public void unlock() {
        queue.closeTransaction();
    }
}
