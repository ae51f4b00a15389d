/*
 * The default function the loader uses to build a server's client set from its URI.
 */
package com.palantir.foundry.sql.driver.clients;

import java.net.URI;
import java.util.function.Function;

public enum ServiceClientsFactory implements Function<URI, ServiceClients> {
    INSTANCE;

    @Override
    public ServiceClients apply(URI uri) {
        return ServiceClients.create(uri);
    }
}
