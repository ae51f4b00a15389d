/*
 * Sends one SQL query to the query service, polls its status until results are ready, then returns
 * a ResultIterator that downloads and decodes the result tickets. The constructor only stores
 * settings; each execute call reads them to build the request and the per-query TicketDownloader.
 * Each query draws memory from a child of the shared root allocator, and close releases that root.
 * Two stateless visitors read the server's status union: one maps it to ready-or-still-running and
 * throws for canceled, failed or unknown states, the other pulls out the query id used for
 * polling.
 */
package com.palantir.foundry.sql.query;

import com.palantir.foundry.sql.driver.exception.UncheckedSqlException;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalStateException;

import java.sql.SQLException;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.base.Stopwatch;
import shadow.palantir.driver.com.google.errorprone.annotations.MustBeClosed;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.CanceledQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.FailedQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryIdV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryStatusV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.ReadyQueryStatusV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.RunningQueryStatusV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SerializationProtocol;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlExecuteRequestV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlExecuteResponseV2;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQuery;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceV2Blocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;
import shadow.palantir.driver.org.apache.arrow.memory.BufferAllocator;

public final class FoundrySqlClient implements AutoCloseable {
    private static final Logger log = DriverLoggerFactory.getLogger(DefaultResultIterator.class);
    private final Supplier<AuthHeader> authHeader;
    private final SqlQueryServiceV2Blocking client;
    private final Executor bufferExecutor;
    private final BufferAllocator allocator;
    private final boolean compressArrow;
    /**
     * Passed unchanged to TicketDownloader, where an absent or non-positive count turns off
     * buffering of ticket streams.
     */
    private final Optional<Integer> numTicketStreamsToBuffer;
    /**
     * When absent, TicketDownloader treats the cap as Integer.MAX_VALUE.
     */
    private final Optional<Integer> maxStreamSizeToBuffer;
    private final boolean retryStreamsOnError;
    private final ZoneId zoneId;
    private final SerializationProtocol serializationProtocol;
    private final SqlDialect dialect;
    private final List<Branch> fallbackBranchIds;

    public FoundrySqlClient(
            Supplier<AuthHeader> authHeader,
            SqlQueryServiceV2Blocking client,
            Executor bufferExecutor,
            BufferAllocator allocator,
            boolean compressArrow,
            Optional<Integer> numTicketStreamsToBuffer,
            Optional<Integer> maxStreamSizeToBuffer,
            boolean retryStreamsOnError,
            SerializationProtocol serializationProtocol,
            SqlDialect dialect,
            List<Branch> fallbackBranchIds,
            ZoneId zoneId) {
        this.authHeader = authHeader;
        this.client = client;
        this.bufferExecutor = bufferExecutor;
        this.allocator = allocator;
        this.compressArrow = compressArrow;
        this.numTicketStreamsToBuffer = numTicketStreamsToBuffer;
        this.maxStreamSizeToBuffer = maxStreamSizeToBuffer;
        this.retryStreamsOnError = retryStreamsOnError;
        this.zoneId = zoneId;
        this.serializationProtocol = serializationProtocol;
        this.dialect = dialect;
        this.fallbackBranchIds = fallbackBranchIds;
    }

    /**
     * The caller must close the returned iterator, because it owns the query's child allocator.
     */
    @MustBeClosed
    public ResultIterator execute(SqlQuery query, Optional<Parameters> parameters) throws SQLException {
        log.info("Executing query: {}. Parameters: {}", UnsafeArg.of("query", query), UnsafeArg.of("parameters", parameters));
        Stopwatch stopwatch = Stopwatch.createStarted();
        // A fresh auth header is fetched for this request and for every status poll below, so the
        // supplier may hand out a new token each time.
        SqlExecuteResponseV2 response = client.execute(
                authHeader.get(), SqlExecuteRequestV2.builder()
                        .query(query)
                        .dialect(dialect)
                        .serializationProtocol(serializationProtocol)
                        .parameters(parameters)
                        .fallbackBranchIds(fallbackBranchIds)
                        .build());
        log.info("Query executed. Duration: {}", SafeArg.of("duration", stopwatch.stop()));
        QueryStatusV2 initialStatus = response.getStatus();
        // Empty means the query is still running; a canceled, failed or unknown status has already
        // been turned into a SQLException by getReady.
        Optional<ReadyQueryStatusV2> maybeReadyStatus = getReady(initialStatus);
        // Resetting and restarting makes the next logged duration cover only the wait for results,
        // not the execute call.
        stopwatch.reset();
        stopwatch.start();
        // Each poll uses the query id from the initial status. That status is running whenever the
        // loop is entered, because a ready initial status skips the loop and the other states
        // throw in getReady.
        while (maybeReadyStatus.isEmpty()) {
            maybeReadyStatus = getReady(client.getStatus(authHeader.get(),
                            initialStatus.accept(GetQueryId.INSTANCE))
                    .getStatus());
        }
        log.info("Query results ready. Duration: {}", SafeArg.of("duration", stopwatch.stop()));
        // Cannot throw: the loop only exits once the Optional is present.
        ReadyQueryStatusV2 readyStatus = maybeReadyStatus.orElseThrow();
        // Streams are retried only if both the client setting and the server's determinism flag
        // are true. For example, retryStreamsOnError true with a non-deterministic query gives
        // false.
        boolean canRetry = retryStreamsOnError && readyStatus.getDeterministic();
        // A random UUID keeps child allocator names unique. The child has no initial reservation
        // and a limit of Integer.MAX_VALUE bytes.
        BufferAllocator queryAllocator = allocator.newChildAllocator("query-" + UUID.randomUUID(), 0, Integer.MAX_VALUE);
        // If building the decoder, downloader or iterator throws, the child allocator is closed
        // and any close failure is added to e as suppressed. On success the DefaultResultIterator
        // takes ownership of it.
        try {
            TicketDecoder queryDecoder = new TicketDecoder(queryAllocator, zoneId);
            TicketDownloader ticketDownloader = new TicketDownloader(
                    authHeader,
                    client,
                    bufferExecutor,
                    readyStatus.getTickets(),
                    compressArrow,
                    numTicketStreamsToBuffer,
                    maxStreamSizeToBuffer);
            return new DefaultResultIterator(ticketDownloader, queryDecoder, canRetry, queryAllocator);
        } catch (RuntimeException e) {
            Closeables.closeSuppressed(e, queryAllocator);
            throw e;
        }
    }

    @Override
    public void close() {
        // Both SafeArgs are evaluated before closeQuietly runs, so the logged name and allocated
        // bytes show the allocator's state just before the close attempt. A failed close is logged
        // rather than thrown.
        Closeables.closeQuietly(
                allocator, log, "Buffer allocator close failed; some Arrow buffers were not "
                        + "released. Allocator state: {}, allocated bytes: {}",
                SafeArg.of("allocator", allocator.getName()),
                SafeArg.of("allocatedBytes", allocator.getAllocatedMemory()));
    }

    /**
     * Turns the visitor's UncheckedSqlException into a checked SQLException so execute can declare
     * it.
     */
    private Optional<ReadyQueryStatusV2> getReady(QueryStatusV2 status) throws SQLException {
        try {
            return status.accept(GetReadyStatus.INSTANCE);
        } catch (UncheckedSqlException e) {
            log.error("Query failed", e);
            throw e.toSqlException();
        }
    }

    /**
     * The Ready case yields the status and Running yields empty; every other case throws
     * UncheckedSqlException.
     */
    private enum GetReadyStatus implements QueryStatusV2.Visitor<Optional<ReadyQueryStatusV2>> {
        INSTANCE;

        @Override
        public Optional<ReadyQueryStatusV2> visitCanceled(CanceledQueryStatus _status) {
            throw new UncheckedSqlException("Executing query failed. Query was already cancelled");
        }

        @Override
        public Optional<ReadyQueryStatusV2> visitFailed(FailedQueryStatus status) {
            // A missing error message becomes an empty string, so the text ends in "reason - ".
            String message = String.format("Executing query failed. %s - %s",
                    status.getFailureReason(), status.getErrorMessage().orElse(""));
            throw new UncheckedSqlException(message);
        }

        @Override
        public Optional<ReadyQueryStatusV2> visitReady(ReadyQueryStatusV2 status) {
            return Optional.of(status);
        }

        @Override
        public Optional<ReadyQueryStatusV2> visitRunning(RunningQueryStatusV2 _status) {
            return Optional.empty();
        }

        @Override
        public Optional<ReadyQueryStatusV2> visitUnknown(String _status) {
            throw new UncheckedSqlException("Executing query failed. Query was in unknown state");
        }
    }

    /**
     * Gives the id of a running query; every other case throws.
     */
    private enum GetQueryId implements QueryStatusV2.Visitor<QueryIdV2> {
        INSTANCE;

        @Override
        public QueryIdV2 visitCanceled(CanceledQueryStatus _status) {
            throw new UncheckedSqlException("Executing query failed. Query was already cancelled");
        }

        @Override
        public QueryIdV2 visitFailed(FailedQueryStatus status) {
            String message = String.format("Executing query failed. %s - %s",
                    status.getFailureReason(), status.getErrorMessage().orElse(""));
            throw new UncheckedSqlException(message);
        }

        @Override
        public QueryIdV2 visitReady(ReadyQueryStatusV2 _status) {
            // execute never reaches this: a ready initial status means the polling loop never asks
            // for an id.
            throw new SafeIllegalStateException("Query is ready");
        }

        @Override
        public QueryIdV2 visitRunning(RunningQueryStatusV2 status) {
            return status.getQueryId();
        }

        @Override
        public QueryIdV2 visitUnknown(String _unknownType) {
            throw new UncheckedSqlException("Executing query failed. Query was in unknown state");
        }
    }
}
