// Stand-in for the host platform's project save in progress: progress reports and an abort that stops the save.
package com.garvozo.ignition.designer.model;

public class SaveContext {
    private volatile float progress;
    private volatile Throwable abortCause;

    /** 0 to 1. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    public float getProgress() {
        return progress;
    }

    /** Stops the save: the project is not written. */
    public void abort(Throwable cause) {
        if (abortCause == null) {
            abortCause = cause;
        }
    }

    public boolean isAborted() {
        return abortCause != null;
    }

    public Throwable getAbortCause() {
        return abortCause;
    }
}
