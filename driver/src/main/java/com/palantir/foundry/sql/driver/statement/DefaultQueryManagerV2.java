/*
 * Runs statements through a FoundrySqlClient, whose ResultIterator supplies the schema, rows,
 * query id and bytes read. That result is turned into a QueryResult with a friendly schema,
 * error-reporting rows and a close hook, as in the first manager. Describe still makes one
 * blocking describe request with the connection's fallback branch ids. Cancel makes no remote
 * call, and close closes the client.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.foundry.sql.driver.logging.RemoteLogger;
import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.driver.schema.SchemaConverter;
import com.palantir.foundry.sql.query.Closeables;
import com.palantir.foundry.sql.query.FoundrySqlClient;
import com.palantir.foundry.sql.query.ResultIterator;
import com.palantir.logsafe.UnsafeArg;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDescribeRequest;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQuery;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceBlocking;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;
import shadow.palantir.driver.com.palantir.tracing.Tracer;

/**
 * A {@link QueryManager} that runs queries through {@link FoundrySqlClient} and describes them through the {@link
 * SqlQueryServiceBlocking} endpoints.
 */
public final class DefaultQueryManagerV2 implements QueryManager {

    private static final Logger log = DriverLoggerFactory.getLogger(DefaultQueryManagerV2.class);

    private final ConnectionDetails connection;
    private final SqlQueryServiceBlocking queryService;
    /**
     * Runs every query for this manager and is closed by close().
     */
    private final FoundrySqlClient foundrySqlClient;
    private final RemoteLogger remoteLogger;

    public DefaultQueryManagerV2(
            ConnectionDetails connection,
            SqlQueryServiceBlocking queryService,
            FoundrySqlClient foundrySqlClient,
            RemoteLogger remoteLogger) {

        this.connection = connection;
        this.queryService = queryService;
        this.foundrySqlClient = foundrySqlClient;
        this.remoteLogger = remoteLogger;
    }

    /**
     * The auth header and dialect are ignored here; the client runs the query. Null parameters
     * become an empty Optional.
     */
    @Override
    public QueryResult query(
            Supplier<AuthHeader> _authHeader, String query, SqlDialect _sqlDialect, Parameters inputParameters)
            throws SQLException {

        // The result is open from here on; it must be closed either by the returned iterator or by
        // the catch block below.
        ResultIterator result = foundrySqlClient.execute(SqlQuery.of(query), Optional.ofNullable(inputParameters));
        try {
            // Conversion happens inside the try so that a failure here still closes the open
            // result.
            List<FoundryFieldSchema> friendlySchema = SchemaConverter.INSTANCE.toFriendlySchema(result.schema());
            V2RowIterator rowIterator = new V2RowIterator(result);
            // Error reports use the result's own query id and its running byte count, read at the
            // moment of failure.
            Iterator<DriverRow> errorHandlingRowIterator = new FriendlyExceptionResultIterator<>(
                    rowIterator, Tracer.getTraceId(), connection, result.queryId(), remoteLogger, result::getBytesRead);
            // The returned query id is a fresh random UUID, not result.queryId(), so it differs
            // from the id in error reports, and no row count is set.
            return QueryResult.builder()
                    .queryId(QueryId.of(UUID.randomUUID().toString()))
                    .columnTypes(friendlySchema)
                    // The returned iterator now owns closing the underlying result
                    .rowIterator(AutoCloseableIterator.wrap(errorHandlingRowIterator, rowIterator::close))
                    .build();
        } catch (RuntimeException e) {
            // Close the result without losing the original exception
            Closeables.closeSuppressed(e, result);
            // Only runtime exceptions are caught, and the same exception object is rethrown after
            // the result is closed.
            throw e;
        }
    }

    /**
     * Identical in behavior to the first manager's describe: one blocking request converted to the
     * friendly schema, independent of foundrySqlClient.
     */
    @Override
    public List<FoundryFieldSchema> describeQuery(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters) {
        log.info(
                "Connection {} - Describing query. Parameters: {} Query: {}",
                Args.connectionId(connection.id()),
                UnsafeArg.of("parameters", inputParameters),
                UnsafeArg.of("query", query));

        SqlDescribeRequest describeRequest = SqlDescribeRequest.builder()
                .query(SqlQuery.of(query))
                .dialect(sqlDialect)
                .parameters(Optional.ofNullable(inputParameters))
                .fallbackBranchIds(connection.fallbackBranchIds())
                .build();
        return SchemaConverter.INSTANCE.toFriendlySchema(
                queryService.describe(authHeader.get(), describeRequest).getSchema());
    }

    @Override
    public void cancel(Supplier<AuthHeader> _authHeader, QueryId queryId) {
        // Only logs the request; no cancellation is sent
        log.info("Connection {} - Cancelling query: {}", Args.connectionId(connection.id()), Args.queryId(queryId));
    }

    @Override
    public void close() {
        // Closing the manager closes the client that runs its queries.
        foundrySqlClient.close();
    }
}
