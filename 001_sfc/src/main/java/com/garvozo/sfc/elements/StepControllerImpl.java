/*
 * Runs a step's work on a dedicated thread and reports when that work ends. Each execute call
 * starts a new thread. A non-null stepWork marks work in progress and is guarded by this object's
 * monitor. When run returns or throws, stepWork is cleared, any task registered through
 * whenComplete is posted to the execution context's queue, and waitForCompletion callers are
 * woken. yield lets the step work block until the queue reaches a marker task.
 */
package com.garvozo.sfc.elements;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.sfc.ExecutionContext;
import com.garvozo.sfc.api.elements.StepController;

import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StepControllerImpl implements StepController, Runnable {

    ExecutionContext context;
    Consumer<StepController> stepWork;
    Runnable completionTask;
    /**
     * Starts with no permits, so yield blocks until yieldComplete runs on the queue.
     */
    Semaphore yieldSemaphore = new Semaphore(0);
    Logger logger;

    String id;

    public StepControllerImpl(ExecutionContext context, String id) {
        this.context = context;
        this.logger = LoggerFactory.getLogger("sfc.steps.StepController");
        this.id = id;
    }

    @Override
    public void execute(Consumer<StepController> stepWork) {
        this.stepWork = stepWork;
        new Thread(this, String.format("sfc-stepcontroller-%s", this.id)).start();
        logger.debug("[{}] Threaded execution started.", id);
    }

    public void yield() {
        logger.debug("[{}] Queuing yield...", id);
        context.getQueue().submit(this::yieldComplete, "StepControllerYield");

        try {
            yieldSemaphore.acquire();
        } catch (InterruptedException e) {
            // NO-OP
        }

        logger.debug("[{}] Yield complete", id);
    }

    protected void yieldComplete() {
        yieldSemaphore.release();
    }

    /**
     * Keeps one pending task, so a second call before the work ends replaces the first. If no work
     * is in progress, including when execute was never called, the task is posted to the queue at
     * once.
     */
    public void whenComplete(Runnable task) {
        synchronized (this) {
            if (stepWork != null) {
                completionTask = task;
            } else {
                // If local stepwork has completed already, submit completion on the next execution context cycle
                context.getQueue().submit(task, "StepControllerCompletion");
            }
        }
    }

    public void waitForCompletion() {
        synchronized (this) {
            while (stepWork != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public void run() {
        TPC.setSystem("SFC");
        try {
            logger.debug("[{}] Executing step work asynchronously.", id);
            stepWork.accept(this);
        } finally {
            // Done in finally so completion tasks and waiters proceed even if the step work
            // throws.
            synchronized (this) {
                stepWork = null;

                if (completionTask != null) {
                    context.getQueue().submit(completionTask, "StepControllerCompletion");
                }

                notifyAll();
            }
        }
        logger.debug("[{}] Step work completed.", id);
    }
}
