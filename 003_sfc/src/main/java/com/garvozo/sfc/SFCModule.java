/*
 * Holds the module id and returns loggers from LogUtil under the "sfc" module with a caller-chosen
 * name; the private constructor keeps the class from being instantiated.
 */
package com.garvozo.sfc;

import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

public class SFCModule {

    public static final String MODULE_ID = "com.garvozo.sfc";

    private SFCModule() {}

    public static LoggerEx logger(String name) {
        return LogUtil.getModuleLogger("sfc", name);
    }
}
