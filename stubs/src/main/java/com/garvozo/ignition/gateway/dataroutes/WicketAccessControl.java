// Stand-in for the host platform's route access by web section: open to requests from this machine (no logins).
package com.garvozo.ignition.gateway.dataroutes;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

public final class WicketAccessControl implements RouteAccessControl {
    public static final WicketAccessControl STATUS_SECTION = new WicketAccessControl("status");
    public static final WicketAccessControl CONFIG_SECTION = new WicketAccessControl("config");

    private final String section;

    private WicketAccessControl(String section) {
        this.section = section;
    }

    @Override
    public boolean canAccess(RequestContext request) {
        HttpServletRequest r = request == null ? null : request.getRequest();
        if (r == null) {
            return true;
        }
        try {
            return InetAddress.getByName(r.getRemoteAddr()).isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "section:" + section;
    }
}
