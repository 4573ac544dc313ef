package com.garvozo.sfc.api;

import com.garvozo.ignition.common.logging.MDCUtils;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs submitted tasks one at a time, in the order they were submitted, on a shared executor, with
 * the chart's log details in the MDC. While a transaction is open, tasks wait: a burst of events
 * submitted between beginTransaction and closeTransaction is queued as a whole before any of it
 * runs. A task may open a transaction itself; the task already running goes on.
 */
public class ExecutionQueue {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ExecutorService executor;
    private final MDCUtils.MDCDetails logDetails;
    private final String name;

    private final Queue<Task> tasks = new ArrayDeque<>();
    /**
     * True from the moment runNext is handed to the executor until it has finished. This is what
     * keeps tasks one at a time even on a multi-thread pool.
     */
    private boolean dispatched = false;
    /**
     * Tasks are dispatched only while this is zero. A task already handed out still runs.
     */
    private int openTransactions = 0;

    public ExecutionQueue(ExecutorService executor, MDCUtils.MDCDetails logDetails) {
        this(executor, logDetails, "chart");
    }

    public ExecutionQueue(ExecutorService executor, MDCUtils.MDCDetails logDetails, String name) {
        this.executor = executor;
        this.logDetails = logDetails;
        this.name = name;
    }

    public void submit(Runnable task) {
        submit(task, "task");
    }

    public synchronized void submit(Runnable task, String description) {
        tasks.add(new Task(task, description));
        dispatch();
    }

    /**
     * Holds back every queued task until the matching closeTransaction. Transactions nest.
     */
    public synchronized void beginTransaction() {
        openTransactions++;
    }

    public synchronized void closeTransaction() {
        // An unmatched close is ignored rather than going below zero. It still dispatches, so
        // tasks held during the transaction start.
        if (openTransactions > 0) {
            openTransactions--;
        }
        dispatch();
    }

    /**
     * Hands the next task to the executor unless one is out already or a transaction is open.
     */
    private void dispatch() {
        if (!dispatched && openTransactions == 0 && !tasks.isEmpty()) {
            dispatched = true;
            executor.execute(this::runNext);
        }
    }

    private void runNext() {
        Task task;
        synchronized (this) {
            // This is never null: dispatch hands out runNext only when the queue is non-empty, and
            // only runNext removes tasks.
            task = tasks.poll();
        }

        // The chart's MDC is set for this task alone and closed when it returns or throws.
        try (MDCUtils.MDCCloseable ignored = logDetails.put()) {
            logger.trace("[{}] Running '{}'", name, task.description);
            task.runnable.run();
        } catch (Throwable t) {
            logger.error("[{}] Error running '{}'", name, task.description, t);
        } finally {
            // Dispatching from finally, under the lock, starts the next task even after a throw.
            // Tasks queued meanwhile under a transaction opened by this task stay held.
            synchronized (this) {
                dispatched = false;
                dispatch();
            }
        }
    }

    private static class Task {
        final Runnable runnable;
        final String description;

        Task(Runnable runnable, String description) {
            this.runnable = runnable;
            this.description = description;
        }
    }
}
