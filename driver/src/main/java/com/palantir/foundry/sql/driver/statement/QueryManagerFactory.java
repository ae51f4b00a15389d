/*
 * Builds a connection's query manager from its settings and its shared clients.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.auth.TokenSupplier;
import com.palantir.foundry.sql.driver.clients.ServiceClients;
import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.logging.RemoteLogger;
import com.palantir.foundry.sql.driver.schema.TimezoneConverter;
import com.palantir.foundry.sql.jdbc.config.CommonConfig;
import com.palantir.foundry.sql.query.FoundrySqlClient;

import java.time.ZoneId;

import shadow.palantir.driver.org.apache.arrow.memory.RootAllocator;

/** Protocol V2 when the settings ask for it, else V1; either way each call is traced. */
public final class QueryManagerFactory {
    private QueryManagerFactory() {}

    public static QueryManager get(
            TokenSupplier tokenSupplier,
            ServiceClients clients,
            ConnectionDetails connection,
            CommonConfig common,
            TimezoneConverter timezoneConverter,
            ZoneId zoneId) {
        // One logger per manager, shared by whichever implementation is built.
        RemoteLogger remoteLogger = new RemoteLogger();
        // The V2 path runs queries through a SQL client that reads Arrow data. It gets a new root
        // allocator per manager and takes its buffering, compression, retry, dialect, branch and
        // zone settings from the config, along with the blocking V1 client. The V1 path instead
        // uses the async and resumable-stream clients and converts timestamps with the given
        // converter.
        QueryManager queryManager = common.useV2()
                ? new DefaultQueryManagerV2(connection, clients.sqlQueryServiceBlocking(), new FoundrySqlClient(
                        tokenSupplier, clients.sqlQueryServiceV2Blocking(), DriverExecutors.ticketStreamBufferExecutor(),
                        new RootAllocator(), common.arrowCompression(), common.ticketsToBuffer(),
                        common.maxStreamSizeToBuffer(), common.retryStreamsOnError(), connection.serializationProtocol(),
                        common.sqlDialect(), connection.fallbackBranchIds(), zoneId), remoteLogger)
                : new DefaultQueryManager(connection, clients.sqlQueryServiceBlocking(), clients.sqlQueryServiceAsync(),
                        clients.sqlQueryServiceRetryableDriverClient(), remoteLogger, timezoneConverter);
        // Tracing wraps whichever manager was built, using the configured sampling, so the manager
        // returned here is always the tracing one.
        return new TracingQueryManager(queryManager, common.traceSampling());
    }
}
