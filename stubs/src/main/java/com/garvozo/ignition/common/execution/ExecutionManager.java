// Stand-in for the host platform's execution manager: one-shot and repeating tasks on a scheduled thread pool.
package com.garvozo.ignition.common.execution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionManager {
    private static final Logger LOG = LoggerFactory.getLogger(ExecutionManager.class);

    private final ScheduledExecutorService executor;
    private final Map<String, ScheduledFuture<?>> registered = new ConcurrentHashMap<>();

    public ExecutionManager(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        executor = Executors.newScheduledThreadPool(threads, factory);
    }

    public void executeOnce(Runnable command) {
        executor.execute(guard(command));
    }

    public ScheduledFuture<?> executeOnce(Runnable command, long delayMillis) {
        return executor.schedule(guard(command), delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(guard(command), delay, unit);
    }

    /** Runs the command now and then every rateMillis; re-registering replaces it. */
    public void register(String owner, String name, Runnable command, int rateMillis) {
        ScheduledFuture<?> f = executor.scheduleWithFixedDelay(guard(command), 0, rateMillis, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> old = registered.put(key(owner, name), f);
        if (old != null) {
            old.cancel(false);
        }
    }

    public void unRegister(String owner, String name) {
        ScheduledFuture<?> f = registered.remove(key(owner, name));
        if (f != null) {
            f.cancel(false);
        }
    }

    public void unRegisterAll(String owner) {
        String prefix = owner + "\u0000";
        registered.keySet().removeIf(k -> {
            if (k.startsWith(prefix)) {
                registered.get(k).cancel(false);
                return true;
            }
            return false;
        });
    }

    /** Stops the pool; tasks not yet run are dropped. */
    public void shutdown() {
        executor.shutdownNow();
    }

    private static String key(String owner, String name) {
        return owner + "\u0000" + name;
    }

    /** A failing task is logged; a repeating one keeps its schedule. */
    private static Runnable guard(Runnable command) {
        return () -> {
            try {
                command.run();
            } catch (Throwable t) {
                LOG.error("Uncaught error in scheduled task {}", command, t);
            }
        };
    }
}
