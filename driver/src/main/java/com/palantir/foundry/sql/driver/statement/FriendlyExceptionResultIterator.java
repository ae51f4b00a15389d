/*
 * Wraps a row iterator so that a runtime exception from hasNext or next is reported through the
 * remote logger. That exception is then replaced by one naming the query, the trace and the byte
 * count, with the original kept as its cause.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.RemoteLogger;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeRuntimeException;

import java.util.Iterator;
import java.util.function.LongSupplier;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;

/** Reports a failure to read rows, and rethrows it naming the query, the trace and the bytes read. */
record FriendlyExceptionResultIterator<T>(
        Iterator<T> delegate,
        String traceId,
        ConnectionDetails connection,
        QueryId queryId,
        RemoteLogger remoteLogger,
        LongSupplier bytesRead)
        implements Iterator<T> {
    @Override
    public boolean hasNext() {
        try {
            return delegate.hasNext();
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    @Override
    public T next() {
        try {
            return delegate.next();
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /**
     * bytesRead is sampled at the moment of failure, giving for example "Failed reading results of
     * query q1 (traceId: t1) after 4096 bytes: Connection reset". Errors are not
     * RuntimeExceptions, so they pass through unreported.
     */
    private RuntimeException failure(RuntimeException error) {
        long bytes = bytesRead.getAsLong();
        remoteLogger.report(
                "Failed reading query results",
                error,
                Args.connectionId(connection.id()),
                Args.queryId(queryId),
                Args.traceId(traceId),
                SafeArg.of("bytesRead", bytes));
        return new SafeRuntimeException(String.format(
                "Failed reading results of query %s (traceId: %s) after %d bytes: %s",
                queryId.value(), traceId, bytes, error.getMessage()), error);
    }
}
