// Stand-in for the host platform's data route request: the servlet request and the route's ":name" path values.
package com.garvozo.ignition.gateway.dataroutes;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(HttpServletRequest request, Map<String, String> pathParameters) {
        this.request = request;
        this.pathParameters = Map.copyOf(pathParameters);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A path parameter (as in the URL, not decoded), else the request's query or form parameter. */
    public String getParameter(String name) {
        String v = pathParameters.get(name);
        return v != null || request == null ? v : request.getParameter(name);
    }
}
