// Stand-in for the host platform's session of a client request: named attributes such as "userName", and the user's permissions.
package com.garvozo.ignition.gateway.clientcomm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClientReqSession {
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Set<String> permissions;

    /** A session with no user and no permissions. */
    public ClientReqSession() {
        this.permissions = Set.of();
    }

    /** The session of that user, holding those permission ids (what @ClientProtected names). */
    public ClientReqSession(String userName, String... permissions) {
        this.permissions = Set.copyOf(List.of(permissions));
        setAttribute("userName", userName);
    }

    public boolean hasPermission(String permissionId) {
        return permissions.contains(permissionId);
    }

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
