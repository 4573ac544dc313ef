/*
 * Lists the run states a chart can be in and, through its predicates, which of pause, resume and
 * cancel each state allows.
 */
package com.garvozo.sfc;

public enum ChartStateEnum {
    Aborted,
    Aborting,
    Canceled,
    Canceling,
    Initial,
    InitPaused,
    Paused,
    Pausing,
    Resuming,
    Running,
    Starting,
    Stopped,
    Stopping,
    Suspended,
    RedundantInactive;

    public boolean isTerminal() {
        return this == Aborted || this == Canceled || this == Stopped;
    }

    public boolean canBePaused() {
        // Pausing is still allowed while already Pausing; only Paused, InitPaused,
        // RedundantInactive and the three terminal states refuse it.
        return !isTerminal() && this != Paused && this != InitPaused && this != RedundantInactive;
    }

    public boolean canBeResumed() {
        return this == Paused || this == InitPaused;
    }

    public boolean canBeCancelled() {
        return !isTerminal() && this != RedundantInactive;
    }
}
