/*
 * Holds one HTTP client for each server interface the driver calls: blocking and async V1 queries,
 * V2 queries, metadata, resumable result streams and OAuth tokens. The loader builds each set once
 * per server URI through the factory enum, which calls this record's create method.
 */
package com.palantir.foundry.sql.driver.clients;

import com.palantir.foundry.sql.api.SqlQueryServiceRetryableDriverClient;

import java.net.URI;

import shadow.palantir.driver.com.palantir.dialogue.HttpServiceClients;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceAsync;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceBlocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceV2Blocking;
import shadow.palantir.driver.com.palantir.tokens.auth.OAuth2ServiceBlocking;

public record ServiceClients(
        SqlQueryServiceBlocking sqlQueryServiceBlocking,
        SqlQueryServiceAsync sqlQueryServiceAsync,
        SqlQueryServiceV2Blocking sqlQueryServiceV2Blocking,
        SqlMetadataServiceBlocking sqlMetadataServiceBlocking,
        SqlQueryServiceRetryableDriverClient sqlQueryServiceRetryableDriverClient,
        OAuth2ServiceBlocking oauth2Service) {
    /**
     * Every client in a set is built against the same URI, so one set always talks to a single
     * server. Being package-private, this is reached from outside only through the factory enum.
     */
    static ServiceClients create(URI uri) {
        return new ServiceClients(
                HttpServiceClients.create(SqlQueryServiceBlocking.class, uri),
                HttpServiceClients.create(SqlQueryServiceAsync.class, uri),
                HttpServiceClients.create(SqlQueryServiceV2Blocking.class, uri),
                HttpServiceClients.create(SqlMetadataServiceBlocking.class, uri),
                HttpServiceClients.create(SqlQueryServiceRetryableDriverClient.class, uri),
                HttpServiceClients.create(OAuth2ServiceBlocking.class, uri));
    }
}
