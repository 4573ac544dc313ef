package com.garvozo.sfc.util;

/**
 * This exception type is used to communicate exceptional circumstances. Either during the chart execution build/startup (as opposed to runtime)
 *  or during the transmission of a call.
 */
public class ChartExecutionException extends Exception {

    /**
     * Stays null unless a source-taking constructor was used; callers of getSource must allow
     * null.
     */
    private String source = null;

    /**
     * The message is wrapped in an inner Exception, so getMessage returns that exception's
     * toString rather than the bare text.
     */
    public ChartExecutionException(String cause) {
        super(new Exception(cause));
    }

    public ChartExecutionException(String source, String cause) {
        super(new Exception(cause));
        this.source = source;
    }

    public ChartExecutionException(String source, Throwable cause) {
        super(cause);
        this.source = source;
    }


    public ChartExecutionException(Throwable cause) {
        super(cause);
    }

    public String getSource() {
        return source;
    }
}
