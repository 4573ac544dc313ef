// Stand-in for the host platform's HTTP methods a route answers.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
