// Stand-in for the host platform's access check of a data route.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.List;

@FunctionalInterface
public interface RouteAccessControl {
    boolean canAccess(RequestContext request);

    /** Allows a request only when every check allows it. */
    static RouteAccessControl requireAll(RouteAccessControl... checks) {
        List<RouteAccessControl> list = List.of(checks);
        return new RouteAccessControl() {
            @Override
            public boolean canAccess(RequestContext request) {
                return list.stream().allMatch(c -> c.canAccess(request));
            }

            @Override
            public String toString() {
                return "all of " + list;
            }
        };
    }
}
