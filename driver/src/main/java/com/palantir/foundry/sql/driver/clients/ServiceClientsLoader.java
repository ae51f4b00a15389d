/*
 * Caches client sets in a process-wide map keyed by server URI.
 */
package com.palantir.foundry.sql.driver.clients;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** Connections to the same server share one set of clients. */
public final class ServiceClientsLoader {
    private static final ServiceClientsLoader INSTANCE = new ServiceClientsLoader();

    private final Map<URI, ServiceClients> clients = new ConcurrentHashMap<>();

    private ServiceClientsLoader() {}

    public static ServiceClientsLoader getInstance() {
        return INSTANCE;
    }

    public ServiceClients get(URI networkClientConfig, Function<URI, ServiceClients> factory) {
        // computeIfAbsent runs the factory only for a URI not yet in the map, and does so
        // atomically, so concurrent first connections share one set; entries are never removed.
        return clients.computeIfAbsent(networkClientConfig, factory);
    }
}
