/*
 * Wraps another QueryManager so that every describe and execute call runs inside a newly started
 * trace with one local span, and any failure comes back as a SQLException that carries that trace
 * id. cancel and close pass straight to the delegate without tracing. Sampling behaviour is fixed
 * once, at construction. Each traced call opens its span before invoking the delegate and
 * completes it in a finally block, so the span ends whether the call returns or throws.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.exception.ExceptionUtils;
import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.slf4j.Logger;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;
import shadow.palantir.driver.com.palantir.tracing.Observability;
import shadow.palantir.driver.com.palantir.tracing.Tracer;
import shadow.palantir.driver.com.palantir.tracing.Tracers;
import shadow.palantir.driver.com.palantir.tracing.api.SpanType;

public final class TracingQueryManager implements QueryManager {
    private static final Logger log = DriverLoggerFactory.getLogger(TracingQueryManager.class);

    private final QueryManager delegate;
    private final Observability observability;

    public TracingQueryManager(QueryManager delegate, boolean enableSampling) {
        this.delegate = delegate;
        // With sampling enabled every trace is forced to be sampled; otherwise UNDECIDED leaves
        // the sampling decision to the tracing library.
        this.observability = enableSampling ? Observability.SAMPLE : Observability.UNDECIDED;
    }

    @Override
    public List<FoundryFieldSchema> describeQuery(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters)
            throws SQLException {
        return initTracingForDescribe(
                () -> delegate.describeQuery(authHeader, query, sqlDialect, inputParameters),
                "foundry-sql-driver: describe-query",
                "Failed to describe query");
    }

    @Override
    public QueryResult query(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters)
            throws SQLException {
        return initTracingForQuery(
                () -> delegate.query(authHeader, query, sqlDialect, inputParameters),
                "foundry-sql-driver: execute-query",
                "Failed to execute query");
    }

    @Override
    public void cancel(Supplier<AuthHeader> authHeader, QueryId query) {
        delegate.cancel(authHeader, query);
    }

    @Override
    public void close() {
        delegate.close();
    }

    private QueryResult initTracingForQuery(
            Callable<QueryResult> statementSupplier, String span, String failureMessage) throws SQLException {
        // A fresh random id per call makes each query its own trace instead of joining any trace
        // already active on the calling thread.
        String traceId = Tracers.randomId();
        Tracer.initTraceWithSpan(observability, traceId, span, SpanType.LOCAL);
        try {
            QueryResult result = statementSupplier.call();
            // Logged only after the call, because the query id is known only from the result; this
            // line ties the trace id to the server-side query id in the logs.
            log.info("Set traceId {} for query {}", Args.traceId(traceId), Args.queryId(result.queryId()));
            return result;
        } catch (Throwable e) {
            // Catching Throwable means delegate SQLExceptions, runtime exceptions and errors all
            // go through ExceptionUtils with the message and the trace id.
            throw ExceptionUtils.toSqlException(failureMessage, e, Optional.of(traceId));
        } finally {
            // Completes the span opened above; without this the thread would be left with an open
            // trace after a failure or a return.
            Tracer.fastCompleteSpan();
        }
    }

    private List<FoundryFieldSchema> initTracingForDescribe(
            Callable<List<FoundryFieldSchema>> schemaSupplier, String span, String failureMessage)
            throws SQLException {
        String traceId = Tracers.randomId();
        Tracer.initTraceWithSpan(observability, traceId, span, SpanType.LOCAL);
        // A describe has no query id to pair with, so the trace id is logged before the call, and
        // it is logged even if the call then fails.
        log.info("Set traceId {} for describe", Args.traceId(traceId));
        try {
            return schemaSupplier.call();
        } catch (Throwable e) {
            throw ExceptionUtils.toSqlException(failureMessage, e, Optional.of(traceId));
        } finally {
            Tracer.fastCompleteSpan();
        }
    }
}
