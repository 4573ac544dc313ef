/*
 * A mutable pair of script text and a long interval, held in arrays by action steps.
 */
package com.garvozo.sfc.elements.steps.action;

public class ActionTimerScript {
    private String script;
    /**
     * 1000 stays only when the no-argument constructor is used and setInterval is not called.
     */
    private long interval = 1000;
    
    public ActionTimerScript() {}

    public ActionTimerScript(String script, long interval) {
        this.script = script;
        this.interval = interval;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }    
}
