// Stand-in for the host platform's expression parse and evaluation error.
package com.garvozo.ignition.common.expressions;

public class ExpressionException extends Exception {
    public ExpressionException(String message) {
        super(message);
    }

    public ExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
