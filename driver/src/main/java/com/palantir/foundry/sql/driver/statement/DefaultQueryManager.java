/*
 * Runs SQL statements against the query service in stages: executeQuery submits the statement and
 * returns its id with an initial status, getResults polls that status until it is ready, and the
 * result stream is then opened, deserialized into a streaming table and exposed as an iterator of
 * driver rows. The caller closes the stream by closing that iterator. A result stream is either
 * one blocking fetch or a reloading stream that refetches through the retryable client, passing a
 * stream token. Every network stream passes through one wrapper that does asynchronous closing and
 * read-delay checks on a scheduled executor owned by this manager. close shuts that executor down.
 * Describe and cancel are single calls to the blocking and async services.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.api.SqlQueryServiceRetryableDriverClient;
import com.palantir.foundry.sql.collection.utils.AsyncCloseInputStream;
import com.palantir.foundry.sql.collection.utils.ReadDelayInputStream;
import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.exception.ExceptionUtils;
import com.palantir.foundry.sql.driver.exception.UncheckedSqlException;
import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.foundry.sql.driver.logging.RemoteLogger;
import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.driver.results.LatitudeDriverRow;
import com.palantir.foundry.sql.driver.schema.SchemaConverter;
import com.palantir.foundry.sql.driver.schema.TimezoneConverter;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.logsafe.exceptions.SafeIllegalStateException;

import java.io.InputStream;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

import latitude.api.results.LatitudeResult;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.annotations.VisibleForTesting;
import shadow.palantir.driver.com.google.common.base.Stopwatch;
import shadow.palantir.driver.com.google.common.base.Ticker;
import shadow.palantir.driver.com.google.common.collect.Iterables;
import shadow.palantir.driver.com.google.common.io.CountingInputStream;
import shadow.palantir.driver.com.google.common.util.concurrent.ListeningScheduledExecutorService;
import shadow.palantir.driver.com.google.common.util.concurrent.MoreExecutors;
import shadow.palantir.driver.com.google.common.util.concurrent.ThreadFactoryBuilder;
import shadow.palantir.driver.com.palantir.contour.ipc.LatitudeResultDeserializer;
import shadow.palantir.driver.com.palantir.contour.ipc.LatitudeResultWrapper;
import shadow.palantir.driver.com.palantir.contour.ipc.StreamingTableLatitudeResult;
import shadow.palantir.driver.com.palantir.dialogue.Response;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.CanceledQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.FailedQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.ReadyQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.RunningQueryStatus;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDescribeRequest;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlExecuteRequest;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlExecuteResponse;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQuery;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceAsync;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceBlocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.TimeoutInMillis;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;
import shadow.palantir.driver.com.palantir.tracing.DeferredTracer;
import shadow.palantir.driver.com.palantir.tracing.Tracer;
import shadow.palantir.driver.one.util.streamex.StreamEx;
import shadow.palantir.driver.org.apache.commons.io.IOUtils;
import shadow.palantir.driver.org.apache.commons.io.input.AutoCloseInputStream;

/**
 * The default implementation of {@link QueryManager} that interfaces the {@link SqlQueryServiceBlocking} endpoints.
 */
public final class DefaultQueryManager implements QueryManager {

    private static final Logger log = DriverLoggerFactory.getLogger(DefaultQueryManager.class);

    private final ConnectionDetails connection;
    private final SqlQueryServiceBlocking queryService;
    private final SqlQueryServiceAsync queryServiceAsync;
    /**
     * Used only when the connection enables reloadable streams; its getResults accepts an optional
     * serialized stream token, which lets a refetch carry the token supplied by the reloading
     * stream.
     */
    private final SqlQueryServiceRetryableDriverClient queryServiceRetryable;
    private final RemoteLogger remoteLogger;
    /**
     * Owned by this manager: every wrapped network stream hands its close to this executor, and
     * close() shuts it down.
     */
    private final ListeningScheduledExecutorService resultCloseExecutor;
    private final TimezoneConverter timezoneConverter;

    public DefaultQueryManager(
            ConnectionDetails connection,
            SqlQueryServiceBlocking queryService,
            SqlQueryServiceAsync queryServiceAsync,
            SqlQueryServiceRetryableDriverClient queryServiceRetryable,
            RemoteLogger remoteLogger,
            TimezoneConverter timezoneConverter) {
        // Eight daemon threads, so threads still waiting to close streams do not keep the JVM from
        // exiting.
        this(
                connection,
                queryService,
                queryServiceAsync,
                queryServiceRetryable,
                remoteLogger,
                MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(8, new ThreadFactoryBuilder()
                        .setDaemon(true)
                        .build())),
                timezoneConverter);
    }

    /**
     * Lets callers supply the close executor; the public constructor builds its own pool and
     * delegates here.
     */
    @VisibleForTesting
    DefaultQueryManager(
            ConnectionDetails connection,
            SqlQueryServiceBlocking queryService,
            SqlQueryServiceAsync queryServiceAsync,
            SqlQueryServiceRetryableDriverClient queryServiceRetryable,
            RemoteLogger remoteLogger,
            ListeningScheduledExecutorService resultCloseExecutor,
            TimezoneConverter timezoneConverter) {
        this.connection = connection;
        this.queryService = queryService;
        this.queryServiceAsync = queryServiceAsync;
        this.queryServiceRetryable = queryServiceRetryable;
        this.remoteLogger = remoteLogger;
        this.resultCloseExecutor = resultCloseExecutor;
        this.timezoneConverter = timezoneConverter;
    }

    /**
     * Sends one blocking describe request carrying the connection's fallback branch ids and
     * converts the returned schema to the driver's friendly form; null parameters become an empty
     * Optional.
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

    /**
     * Blocks until the query reports ready and the result header has been deserialized; rows are
     * read later, lazily, through the returned iterator.
     */
    @Override
    public QueryResult query(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters)
            throws SQLException {
        ExecutedQuery executedQuery = executeQuery(authHeader, query, sqlDialect, inputParameters);
        return getResults(authHeader, executedQuery);
    }

    @VisibleForTesting
    ExecutedQuery executeQuery(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters) {
        log.info(
                "Connection {} - Executing query. Parameters: {} Query: {}",
                Args.connectionId(connection.id()),
                UnsafeArg.of("parameters", inputParameters),
                UnsafeArg.of("query", query));

        // Times only the execute round trip, not waiting for results.
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The timeout is set only when the connection configures one; otherwise the request has an
        // empty timeout.
        SqlExecuteRequest executeRequest = SqlExecuteRequest.builder()
                .query(SqlQuery.of(query))
                .dialect(sqlDialect)
                .serializationProtocol(connection.serializationProtocol())
                .parameters(Optional.ofNullable(inputParameters))
                .fallbackBranchIds(connection.fallbackBranchIds())
                .timeout(connection.queryTimeoutMillis().map(TimeoutInMillis::of))
                .build();

        // The response carries both the query id and a first status, which may already be ready.
        SqlExecuteResponse response = queryService.execute(authHeader.get(), executeRequest);

        log.info("Query executed: {}. Took: {}", Args.queryId(response.getQueryId()), SafeArg.of("time", stopwatch.stop()));

        return ExecutedQuery.of(response.getQueryId(), response.getStatus());
    }

    @VisibleForTesting
    QueryResult getResults(Supplier<AuthHeader> authHeader, ExecutedQuery query) throws SQLException {
        log.info(
                "Connection {} - Getting query results: {}", Args.connectionId(connection.id()), Args.queryId(query.queryId()));
        Stopwatch readyStopwatch = Stopwatch.createStarted();
        // Starting from the status returned by execute means a query that is already ready skips
        // the getStatus call entirely.
        QueryStatus status = query.initialStatus();

        // Poll the query status until the results are ready
        while (true) {
            SimpleStatus simpleStatus;
            try {
                // StatusSimplifier throws UncheckedSqlException for canceled, failed and unknown
                // statuses, so the loop ends either at READY or by rethrowing as a checked
                // SQLException.
                simpleStatus = status.accept(StatusSimplifier.INSTANCE);
            } catch (UncheckedSqlException e) {
                log.error("Executing query failed", e);
                throw e.toSqlException();
            }

            if (simpleStatus == SimpleStatus.READY) {
                break;
            }
            // Each non-ready iteration asks the service again right away, fetching the auth header
            // from the supplier for every request.
            status = queryService.getStatus(authHeader.get(), query.queryId())
                    .getStatus();
        }

        log.info(
                "Connection {} - Query results ready: {}. Took: {}",
                Args.connectionId(connection.id()),
                Args.queryId(query.queryId()),
                SafeArg.of("duration", readyStopwatch.stop()));

        Stopwatch fetchStopwatch = Stopwatch.createStarted();
        InputStream resultStream = null;
        // The calling thread must already carry a trace; the same trace id is captured into the
        // stream wrapper and the row iterator's error reporting.
        Preconditions.checkState(Tracer.hasTraceId(), "Statement trace has not been set");
        Function<InputStream, InputStream> networkStreamWrapper =
                networkStreamWrapper(resultCloseExecutor, connection.failOnReadDelay(), Tracer.getTraceId());
        try {
            // In reloadable mode the stream gets a loader function instead of an open response, so
            // it can request results again with a stream token; otherwise exactly one getResults
            // call opens the stream.
            if (connection.reloadableStreams()) {
                resultStream = new ReloadingResultStream(
                        resultStreamLoader(authHeader, query.queryId(), networkStreamWrapper),
                        query.queryId(),
                        new DeferredTracer());
            } else {
                resultStream = networkStreamWrapper.apply(queryService.getResults(authHeader.get(), query.queryId()));
            }
            // AutoCloseInputStream closes the stream once it reaches end of input, and the
            // counting layer tracks bytes consumed for the logs and error reports below.
            CountingInputStream countingResultStream = new CountingInputStream(new AutoCloseInputStream(resultStream));
            // timeSincePrepare is milliseconds divided by 1000, for example 2500 ms since execute
            // logs as 2.5 s.
            log.info(
                    "Connection {} - Got result stream for {}. Took: {} Total time from opening: {} s",
                    Args.connectionId(connection.id()),
                    Args.queryId(query.queryId()),
                    SafeArg.of("duration", fetchStopwatch.stop()),
                    SafeArg.of(
                            "timeSincePrepare", query.executeTime().until(Instant.now(), ChronoUnit.MILLIS) / 1000f));

            // Deserializing reads the result header from the stream; the visitor accepts only a
            // streaming table and throws SafeIllegalStateException for any other result, which the
            // catch below handles.
            StreamingTableLatitudeResult latitudeResult = LatitudeResultDeserializer.INSTANCE
                    .deserialize(countingResultStream)
                    .accept(AsStreamingTableLatitudeResult.INSTANCE);
            log.info(
                    "Connection {} - Deserialized result stream: {}. Starting to fetch {} rows",
                    Args.connectionId(connection.id()),
                    Args.queryId(query.queryId()),
                    SafeArg.of("rowCount", latitudeResult.getRowCount()),
                    SafeArg.of("byteCount", countingResultStream.getCount()));
            // Pairs column names with column types by position and overrides each type's name, for
            // example names [a, b] with types [INT, STRING] give schemas a:INT and b:STRING.
            List<FoundryFieldSchema> columnTypesWithNames = StreamEx.zip(
                            latitudeResult.getColumns(),
                            latitudeResult.getColumnTypes(),
                            (name, columnType) -> FoundryFieldSchema.builder()
                                    .from(columnType)
                                    .name(name)
                                    .build())
                    .toImmutableList();
            // The same converted schema is both returned as the column types and given to every
            // row, so row values are read against the schema the caller sees.
            List<FoundryFieldSchema> friendlySchema = SchemaConverter.INSTANCE.toFriendlySchema(columnTypesWithNames);

            // Iterables.transform is lazy: rowIterator is called once by iterator() and each row
            // is wrapped only when the caller advances.
            Iterator<DriverRow> rowIterator = Iterables.transform(
                            latitudeResult::rowIterator,
                            row -> (DriverRow) new LatitudeDriverRow(friendlySchema, row, timezoneConverter))
                    .iterator();
            // Errors raised while iterating are reported with the trace id, query id and the bytes
            // read so far, taken from the counting stream at the moment of failure.
            Iterator<DriverRow> errorHandlingRowIterator = new FriendlyExceptionResultIterator<>(
                    rowIterator,
                    Tracer.getTraceId(),
                    connection,
                    query.queryId(),
                    remoteLogger,
                    countingResultStream::getCount);

            // On success the stream is left open; the returned row iterator consumes and closes it.
            return QueryResult.builder()
                    .queryId(query.queryId())
                    .rowCount(latitudeResult.getRowCount())
                    .columnTypes(friendlySchema)
                    .rowIterator(AutoCloseableIterator.wrap(
                            errorHandlingRowIterator, () -> IOUtils.closeQuietly(countingResultStream)))
                    .build();
        } catch (Throwable e) {
            // Reached when no iterator has taken ownership of the stream, so it is closed here;
            // resultStream is still null if the failure came before it was opened, and
            // closeQuietly accepts null.
            log.error(
                    "Connection {} - Error fetching results: {}", Args.connectionId(connection.id()), Args.queryId(query.queryId()), e);
            IOUtils.closeQuietly(resultStream);
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    @Override
    public void cancel(Supplier<AuthHeader> authHeader, QueryId query) {
        log.info("Connection {} - Cancelling query: {}", Args.connectionId(connection.id()), Args.queryId(query));
        queryServiceAsync.cancel(authHeader.get(), query);
    }

    @Override
    public void close() {
        // shutdown lets already-queued stream closes run but refuses new tasks, so streams wrapped
        // after this cannot schedule their close.
        resultCloseExecutor.shutdown();
    }

    /**
     * Builds the loader used by ReloadingResultStream: each call makes a fresh retryable
     * getResults request with a new auth header and the optional serialized token, then applies
     * the same network wrapper as the single-fetch path.
     */
    private Function<Optional<StreamToken>, StreamResponse> resultStreamLoader(
            Supplier<AuthHeader> authHeader, QueryId queryId, Function<InputStream, InputStream> streamWrapper) {
        return streamToken -> {
            Response response = queryServiceRetryable.getResults(
                    authHeader.get(), queryId, streamToken.map(StreamToken::serialize));
            return StreamResponse.of(response, streamWrapper);
        };
    }

    /**
     * Wraps a raw network stream in two layers: the inner layer hands closing to the given
     * executor, and the outer layer checks reads against the connection's optional failOnReadDelay
     * using the system ticker, reporting through the remote logger under the given trace id.
     */
    private Function<InputStream, InputStream> networkStreamWrapper(
            ListeningScheduledExecutorService streamCloseExecutor, Optional<Duration> failOnReadDelay, String traceId) {
        return in -> new ReadDelayInputStream(
                new AsyncCloseInputStream(in, streamCloseExecutor),
                failOnReadDelay,
                Ticker.systemTicker(),
                remoteLogger,
                traceId);
    }

    /**
     * Only the non-terminal outcomes are values here; canceled, failed and unknown statuses are
     * thrown as exceptions by StatusSimplifier.
     */
    private enum SimpleStatus {
        AWAITING_RESULT,
        READY
    }

    /**
     * Maps each server status to polling behavior: running means poll again, ready means stop, and
     * the rest throw.
     */
    private enum StatusSimplifier implements QueryStatus.Visitor<SimpleStatus> {
        INSTANCE;

        @Override
        public SimpleStatus visitRunning(RunningQueryStatus _runningQueryStatus) {
            return SimpleStatus.AWAITING_RESULT;
        }

        @Override
        public SimpleStatus visitReady(ReadyQueryStatus _readyQueryStatus) {
            return SimpleStatus.READY;
        }

        @Override
        public SimpleStatus visitCanceled(CanceledQueryStatus _canceledQueryStatus) {
            throw new UncheckedSqlException("Executing query failed. Statement was already cancelled");
        }

        @Override
        public SimpleStatus visitFailed(FailedQueryStatus failedQueryStatus) {
            // A failure reason R with no error message gives "Executing query failed. R - ", since
            // the missing message becomes an empty string.
            String message = String.format(
                    "Executing query failed. %s - %s",
                    failedQueryStatus.getFailureReason(),
                    failedQueryStatus.getErrorMessage().orElse(""));
            throw new UncheckedSqlException(message);
        }

        @Override
        public SimpleStatus visitUnknown(String _status) {
            throw new UncheckedSqlException("Executing query failed. Statement was in unknown state");
        }
    }

    /**
     * Narrows a deserialized result to the streaming table form; a plain LatitudeResult is
     * rejected, because rows are read only from streaming tables.
     */
    private enum AsStreamingTableLatitudeResult implements LatitudeResultWrapper.Visitor<StreamingTableLatitudeResult> {
        INSTANCE;

        @Override
        public StreamingTableLatitudeResult visitLatitudeResult(LatitudeResult _latitudeResult) {
            throw new SafeIllegalStateException(
                    "Deserialized result was not an instance of StreamingTableLatitudeResult");
        }

        @Override
        public StreamingTableLatitudeResult visitStreamingTableLatitudeResult(
                StreamingTableLatitudeResult streamingTableLatitudeResult) {
            return streamingTableLatitudeResult;
        }
    }
}
