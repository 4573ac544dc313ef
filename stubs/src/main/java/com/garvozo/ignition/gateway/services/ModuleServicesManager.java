// Stand-in for the host platform's module services registry: services by interface, marked ready or shut down.
package com.garvozo.ignition.gateway.services;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleServicesManager {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Set<Object> ready = ConcurrentHashMap.newKeySet();

    public <T> void registerService(Class<T> serviceClass, T implementation) {
        services.put(serviceClass, implementation);
    }

    public void unregisterService(Class<?> serviceClass) {
        Object impl = services.remove(serviceClass);
        if (impl != null && !services.containsValue(impl)) {
            ready.remove(impl);
        }
    }

    /** The registered implementation, or null. */
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    /** Whether the service is registered and its provider has said it is ready. */
    public boolean isServiceReady(Class<?> serviceClass) {
        Object impl = services.get(serviceClass);
        return impl != null && ready.contains(impl);
    }

    public void notifyServiceReady(Object implementation) {
        ready.add(implementation);
    }

    public void notifyServiceShutdown(Object implementation) {
        ready.remove(implementation);
    }
}
