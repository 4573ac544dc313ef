// Stand-in for the host platform's per-thread script context: a description, kept in the logging MDC as "script".
package com.garvozo.ignition.common.script;

import org.slf4j.MDC;

public class ScriptContext {
    private ScriptContext() {
    }

    public static void setDescription(String description) {
        if (description == null) {
            clear();
        } else {
            MDC.put("script", description);
        }
    }

    public static void clear() {
        MDC.remove("script");
    }
}
