package com.garvozo.sfc.api.util;

import com.garvozo.sfc.api.elements.StepController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Step work that waits for a future: the step's work is done when the future completes, and then
 * the completion task runs. A pause ends the wait early so the step can finish pausing; handed to
 * the controller again on resume, the work waits again. A null future is work that is already
 * done.
 */
public class PausableFutureStepWork implements Consumer<StepController> {

    private final CompletableFuture<?> future;
    private final Runnable onComplete;
    /**
     * Volatile, because pause() runs on another thread and must see the latch the current run
     * waits on.
     */
    private volatile CountDownLatch pauseLatch = new CountDownLatch(1);
    private boolean completed = false;

    public PausableFutureStepWork(CompletableFuture<?> future) {
        this(future, null);
    }

    public PausableFutureStepWork(CompletableFuture<?> future, Runnable onComplete) {
        this.future = future;
        this.onComplete = onComplete;
    }

    /**
     * Ends the current wait without completing the work.
     */
    public void pause() {
        // A pause while no run waits spends the latch, so the next run returns at once, still not
        // completed.
        pauseLatch.countDown();
    }

    @Override
    public void accept(StepController controller) {
        // The latch is read once, so the callback and the wait use the same latch even after a
        // later run replaces the field.
        CountDownLatch latch = pauseLatch;
        if (future != null) {
            // Each run adds its own callback. A callback left by a paused run counts down a latch
            // nobody waits on. An already completed future releases the wait at once.
            future.whenComplete((result, error) -> latch.countDown());
            try {
                latch.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the run returns without completing.
                Thread.currentThread().interrupt();
                return;
            }
            // The latch was released while the future is not done, so pause() released it.
            if (!future.isDone()) {
                // paused: the next run waits anew
                pauseLatch = new CountDownLatch(1);
                return;
            }
        }

        // Only the first run that finds the future done runs onComplete; later runs return. With a
        // null future, the first run completes.
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
        }
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
