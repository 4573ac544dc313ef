// Stand-in for the host platform's session of a client request: named attributes such as "userName".
package com.garvozo.ignition.gateway.clientcomm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientReqSession {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /** A null value removes the attribute. */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
}
