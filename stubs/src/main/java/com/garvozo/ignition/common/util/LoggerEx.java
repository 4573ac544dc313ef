// Stand-in for the host platform's logger: an slf4j logger with printf-style variants.
package com.garvozo.ignition.common.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerEx {
    private final Logger logger;

    private LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(LoggerFactory.getLogger(name));
        }

        public LoggerEx build(Class<?> clazz) {
            return new LoggerEx(LoggerFactory.getLogger(clazz));
        }
    }

    /** The slf4j logger behind this one. */
    public Logger getLogger() {
        return logger;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String msg, Object... args) {
        logger.trace(msg, args);
    }

    public void debug(String msg, Object... args) {
        logger.debug(msg, args);
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg, Object... args) {
        logger.warn(msg, args);
    }

    public void error(String msg, Object... args) {
        logger.error(msg, args);
    }

    public void tracef(String format, Object... args) {
        if (logger.isTraceEnabled()) logger.trace(format(format, args), cause(args));
    }

    public void debugf(String format, Object... args) {
        if (logger.isDebugEnabled()) logger.debug(format(format, args), cause(args));
    }

    public void infof(String format, Object... args) {
        logger.info(format(format, args), cause(args));
    }

    public void warnf(String format, Object... args) {
        logger.warn(format(format, args), cause(args));
    }

    public void errorf(String format, Object... args) {
        logger.error(format(format, args), cause(args));
    }

    private static String format(String format, Object[] args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    /** A trailing Throwable argument is logged with its stack trace. */
    private static Throwable cause(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable t ? t : null;
    }
}
