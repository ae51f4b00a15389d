/*
 * Base for JDBC statements that run SQL through a QueryManager and keep at most one open result
 * set at a time. executeSql closes any previous result set, runs the query, records its query id
 * for cancel, and wraps the returned rows in a result set bound to this statement, trimmed to
 * maxRows when a limit is set. describeSql fetches column metadata without running the query and
 * leaves the stored query and result set alone. After close, methods that call assertNotClosed
 * throw; cancel, close and isClosed do not check the flag.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.driver.statement.QueryManager;
import com.palantir.foundry.sql.driver.statement.QueryResult;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcStatement;
import com.palantir.foundry.sql.jdbc.results.FoundryJdbcResultSet;
import com.palantir.foundry.sql.jdbc.results.FoundryJdbcResultSetMetaData;
import com.palantir.logsafe.SafeArg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public abstract class FoundryJdbcBaseStatement implements AbstractFoundryJdbcStatement {
    private static final Logger log = DriverLoggerFactory.getLogger(FoundryJdbcBaseStatement.class);

    private final Supplier<AuthHeader> authHeader;
    private final Connection connection;
    private final QueryManager queryManager;

    /**
     * JDBC lets cancel be called from a thread other than the one executing, so volatile makes the
     * most recently stored query id visible there.
     */
    private volatile Optional<QueryId> currentQuery = Optional.empty();
    private Optional<ResultSet> currentResultSet = Optional.empty();
    private boolean closed = false;
    /**
     * Zero means no row limit; setMaxRows keeps it non-negative.
     */
    private int maxRows = 0;

    protected FoundryJdbcBaseStatement(
            Supplier<AuthHeader> authHeader, Connection connection, QueryManager queryManager) {
        this.authHeader = authHeader;
        this.connection = connection;
        this.queryManager = queryManager;
    }

    protected final ResultSet executeSql(String sql, SqlDialect sqlDialect, Parameters parameters)
            throws SQLException {
        assertNotClosed();
        // The previous result set is closed before the new query starts; a failure there is only
        // logged so it can't block the new execution.
        closeCurrentResultSetSafely();
        log.info("Executing query");

        QueryResult results = queryManager.query(authHeader, sql, sqlDialect, parameters);
        // Recorded so cancel and close can name the query; it remains set after the result set is
        // closed and is replaced by the next execution.
        this.currentQuery = Optional.of(results.queryId());

        log.info("Got results. Row count: {}", SafeArg.of("rowCount", results.rowCount()));
        AutoCloseableIterator<DriverRow> rows = results.rowIterator();
        // The limit is read once here, so a later setMaxRows does not affect this result set.
        // Example: maxRows 100 with 250 rows gives 100 rows; maxRows 0 passes all 250 through.
        AutoCloseableIterator<DriverRow> limitedRows =
                getMaxRows() <= 0 ? rows : AutoCloseableIterator.limit(rows, getMaxRows());
        this.currentResultSet =
                Optional.of(FoundryJdbcResultSet.of(this, results.columnTypes(), limitedRows));

        return currentResultSet.get();
    }

    protected final FoundryJdbcResultSetMetaData describeSql(
            String sql, SqlDialect sqlDialect, Parameters parameters) throws SQLException {
        assertNotClosed();
        log.info("Describing query");
        // Unlike executeSql this does not close or replace the current result set or query id.
        List<FoundryFieldSchema> schema = queryManager.describeQuery(authHeader, sql, sqlDialect, parameters);
        log.info("Got metadata. Column count: {}", SafeArg.of("columnCount", schema.size()));
        return new FoundryJdbcResultSetMetaData(schema);
    }

    @Override
    public final ResultSet getResultSet() throws SQLException {
        assertNotClosed();
        // Null when nothing has been executed or the result set was closed by getMoreResults,
        // matching the JDBC convention of null for no current result.
        return currentResultSet.orElse(null);
    }

    @Override
    public final boolean getMoreResults() throws SQLException {
        // Each execution produces exactly one result set, so asking for more closes it and reports
        // that no further result exists.
        assertNotClosed();
        closeCurrentResultSetSafely();
        return false;
    }

    @Override
    public final boolean getMoreResults(int current) throws SQLException {
        assertNotClosed();
        // There are never further results; only the current result set is closed when requested.
        if (current == CLOSE_CURRENT_RESULT || current == CLOSE_ALL_RESULTS) {
            closeCurrentResultSetSafely();
        }

        return false;
    }

    @Override
    public final int getMaxRows() throws SQLException {
        assertNotClosed();
        return maxRows;
    }

    @Override
    public final void setMaxRows(int max) throws SQLException {
        assertNotClosed();
        // Negative values are rejected; 0 is accepted and disables the limit in executeSql.
        if (max < 0) {
            throw new SQLException("Max rows should be greater than or equal to 0");
        }
        this.maxRows = max;
    }

    @Override
    public final Connection getConnection() throws SQLException {
        assertNotClosed();
        return connection;
    }

    @Override
    public final void cancel() {
        // Does nothing if no query has run yet; since closed is not checked, the last query can
        // still be cancelled after close.
        if (currentQuery.isPresent()) {
            log.info("Cancelling query: {}", Args.queryId(currentQuery.get()));
            queryManager.cancel(authHeader, currentQuery.get());
        }
    }

    @Override
    public final void close() {
        // Safe to call repeatedly: the result set is already cleared after the first call and the
        // flag just stays true. The running query itself is not cancelled here.
        closeCurrentResultSetSafely();
        closed = true;

        if (currentQuery.isPresent()) {
            log.info("Closing statement for query: {}", Args.queryId(currentQuery.get()));
        }
    }

    @Override
    public final boolean isClosed() {
        return closed;
    }

    protected final void assertNotClosed() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Statement is closed.");
        }
    }

    private void closeCurrentResultSetSafely() {
        try {
            this.closeCurrentResultSetIfPresent();
        } catch (Exception e) {
            log.warn("Failed to close previous result set", e);
        }
    }

    private void closeCurrentResultSetIfPresent() throws SQLException {
        if (currentResultSet.isPresent()) {
            ResultSet toClose = currentResultSet.get();
            // The field is cleared before close is attempted, so if close throws the statement
            // still no longer reports that result set.
            currentResultSet = Optional.empty();
            toClose.close();
        }
    }
}
