// Stand-in for the host platform's event-thread helpers: delayed runs, and runs coalesced while one is still pending.
package com.garvozo.ignition.client.util;

import java.awt.EventQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

public class EDTUtil {
    private static final Set<Runnable> PENDING = ConcurrentHashMap.newKeySet();

    private EDTUtil() {
    }

    /** Runs it on the event thread after the delay in milliseconds. */
    public static void invokeLater(Runnable runnable, int delayMillis) {
        EventQueue.invokeLater(() -> {
            Timer timer = new Timer(delayMillis, e -> runnable.run());
            timer.setRepeats(false);
            timer.start();
        });
    }

    /** Runs it later on the event thread, unless an equal runnable is already waiting to run. */
    public static void coalescingInvokeLater(Runnable runnable) {
        if (PENDING.add(runnable)) {
            EventQueue.invokeLater(() -> {
                PENDING.remove(runnable);
                runnable.run();
            });
        }
    }
}
