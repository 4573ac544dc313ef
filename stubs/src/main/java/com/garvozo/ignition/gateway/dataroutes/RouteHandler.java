// Stand-in for the host platform's data route handler: answers a request with an object the route renders.
package com.garvozo.ignition.gateway.dataroutes;

import javax.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {
    Object handle(RequestContext request, HttpServletResponse response) throws Exception;
}
