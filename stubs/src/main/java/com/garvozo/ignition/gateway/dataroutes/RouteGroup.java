// Stand-in for the host platform's module data routes: keeps each mounted route for the web server to serve.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteGroup {
    private final String mountPath;
    private final List<Route> routes = new CopyOnWriteArrayList<>();

    /** Routes of this group are served below mountPath, e.g. "/data/sfc". */
    public RouteGroup(String mountPath) {
        this.mountPath = mountPath;
    }

    public String getMountPath() {
        return mountPath;
    }

    public List<Route> getRoutes() {
        return List.copyOf(routes);
    }

    /** Starts a route at a path below the mount path; ":name" parts match one path part each. */
    public RouteMounter newRoute(String path) {
        return new RouteMounter(path);
    }

    /** The first route for the method whose pattern matches the path, with its path parameters. */
    public Optional<Map.Entry<Route, Map<String, String>>> find(HttpMethod method, String path) {
        for (Route r : routes) {
            Map<String, String> params = r.getMethod() == method ? r.match(path) : null;
            if (params != null) {
                return Optional.of(Map.entry(r, params));
            }
        }
        return Optional.empty();
    }

    public final class RouteMounter {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private RouteHandler handler;
        private String type = "text/plain";
        private RouteAccessControl access = request -> true;

        private RouteMounter(String path) {
            this.path = path;
        }

        public RouteMounter method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public RouteMounter handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        /** The content type the handler's answer is sent as. */
        public RouteMounter type(String type) {
            this.type = type;
            return this;
        }

        public RouteMounter restrict(RouteAccessControl access) {
            this.access = access;
            return this;
        }

        public void mount() {
            if (handler == null) {
                throw new IllegalStateException("Route " + path + " has no handler");
            }
            routes.add(new Route(method, path, handler, type, access));
        }
    }

    public static final class Route {
        private final HttpMethod method;
        private final String pattern;
        private final RouteHandler handler;
        private final String type;
        private final RouteAccessControl access;

        private Route(HttpMethod method, String pattern, RouteHandler handler, String type, RouteAccessControl access) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
            this.type = type;
            this.access = access;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public String getPattern() {
            return pattern;
        }

        public RouteHandler getHandler() {
            return handler;
        }

        public String getType() {
            return type;
        }

        public RouteAccessControl getAccess() {
            return access;
        }

        /** The ":name" values when the path (below the mount path) fits the pattern, else null. */
        public Map<String, String> match(String path) {
            String[] want = pattern.replaceAll("^/+|/+$", "").split("/");
            String[] have = path.replaceAll("^/+|/+$", "").split("/");
            if (want.length != have.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].startsWith(":") && !have[i].isEmpty()) {
                    params.put(want[i].substring(1), have[i]);
                } else if (!want[i].equals(have[i])) {
                    return null;
                }
            }
            return params;
        }

        @Override
        public String toString() {
            return method + " " + pattern + " (" + type + ", " + access + ")";
        }
    }
}
