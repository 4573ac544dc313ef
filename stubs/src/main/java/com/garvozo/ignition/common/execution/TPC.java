// Stand-in for the host platform's thread process context: the thread's subsystem, kept in the logging MDC as "system".
package com.garvozo.ignition.common.execution;

import org.slf4j.MDC;

public class TPC {
    private TPC() {
    }

    public static void setSystem(String system) {
        if (system == null) {
            MDC.remove("system");
        } else {
            MDC.put("system", system);
        }
    }
}
