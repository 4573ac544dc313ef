package com.garvozo.sfc.api;

/**
 * Thrown when chart XML, or a step's part of it, cannot be read into the model.
 */
public class XmlParseException extends Exception {

    public XmlParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
