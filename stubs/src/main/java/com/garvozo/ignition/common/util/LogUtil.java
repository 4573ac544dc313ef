// Stand-in for the host platform's logger factory.
package com.garvozo.ignition.common.util;

public class LogUtil {
    private LogUtil() {
    }

    public static LoggerEx getLogger(String name) {
        return LoggerEx.newBuilder().build(name);
    }

    public static LoggerEx getModuleLogger(String module, String name) {
        return LoggerEx.newBuilder().build(module + "." + name);
    }
}
