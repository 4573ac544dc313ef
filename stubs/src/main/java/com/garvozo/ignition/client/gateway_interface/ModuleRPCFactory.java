// Stand-in for the host platform's client-to-gateway RPC: a proxy that calls the module's gateway RPC handler in this process.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * There is no network: the gateway is the one the launcher started in this JVM (setGateway), and
 * the client's session and project are set by whoever starts the client or designer, or by a test
 * (setClientSession). Each call asks the module's hook for its handler with
 * getRPCHandler(session, project) and invokes the same method on it; arguments and results cross
 * as they are. A handler method marked {@link ClientProtected} refuses a session without that
 * permission with a SecurityException.
 */
public class ModuleRPCFactory {
    private static volatile GatewayContext gateway;
    private static volatile ClientReqSession session = new ClientReqSession();
    private static volatile String projectName;

    private ModuleRPCFactory() {
    }

    /** The gateway running in this JVM, whose module hooks answer the calls. */
    public static void setGateway(GatewayContext context) {
        gateway = context;
    }

    /** The client's session (user name and permissions) and project, handed to every call. */
    public static void setClientSession(ClientReqSession clientSession, String project) {
        session = clientSession;
        projectName = project;
    }

    /** The client's session, as set with setClientSession (GatewayConnectionManager reads its user). */
    static ClientReqSession getClientSession() {
        return session;
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String moduleId, Class<T> rpcInterface) {
        return (T) Proxy.newProxyInstance(rpcInterface.getClassLoader(), new Class<?>[]{rpcInterface},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return "RPC proxy " + rpcInterface.getName() + " of module " + moduleId;
                    }
                }
                return call(moduleId, method, args);
            });
    }

    private static Object call(String moduleId, Method method, Object[] args) throws Throwable {
        GatewayContext context = gateway;
        GatewayModule module = context == null ? null : context.getModuleManager().getModule(moduleId);
        if (module == null || !module.isStarted()) {
            throw new IllegalStateException("Module '" + moduleId + "' is not running on the gateway");
        }
        ClientReqSession clientSession = session;
        Object handler = module.getHook().getRPCHandler(clientSession, projectName);
        if (handler == null) {
            throw new IllegalStateException("Module '" + moduleId + "' has no RPC handler");
        }
        Method target = handler.getClass().getMethod(method.getName(), method.getParameterTypes());
        ClientProtected guard = target.getAnnotation(ClientProtected.class);
        if (guard != null && !clientSession.hasPermission(guard.id())) {
            throw new SecurityException(String.format("User '%s' lacks the '%s' permission for %s",
                clientSession.getAttribute("userName"), guard.id(), method.getName()));
        }
        try {
            return target.invoke(handler, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
