// Stand-in for the host platform's error of object (de)serialization.
package com.garvozo.ignition.common.xmlserialization;

public class SerializationException extends Exception {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
