/*
 * JDBC connection that hands its token supplier, query manager and dialect to every statement it
 * creates, and its catalog manager to metadata objects. All of these share the one query manager,
 * so closing the connection closes the manager they all use. The methods that create statements or
 * metadata objects fail once the connection is closed.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.auth.TokenSupplier;
import com.palantir.foundry.sql.driver.catalog.CatalogManager;
import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.statement.QueryManager;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcConnection;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;

public final class FoundryJdbcConnection implements AbstractFoundryJdbcConnection {
    private final TokenSupplier tokenSupplier;
    private final ConnectionDetails connection;
    private final QueryManager queryManager;
    private final CatalogManager catalogManager;
    private final SqlDialect sqlDialect;
    /**
     * Volatile so isClosed, isValid and the create checks see a close made on another thread.
     */
    private volatile boolean closed = false;

    public FoundryJdbcConnection(
            TokenSupplier tokenSupplier,
            ConnectionDetails connection,
            QueryManager queryManager,
            CatalogManager catalogManager,
            SqlDialect sqlDialect) {
        this.tokenSupplier = tokenSupplier;
        this.connection = connection;
        this.queryManager = queryManager;
        this.catalogManager = catalogManager;
        this.sqlDialect = sqlDialect;
    }

    @Override
    public Statement createStatement() throws SQLException {
        assertNotClosed();
        return new FoundryJdbcStatement(tokenSupplier, this, queryManager, sqlDialect);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        assertNotClosed();
        return new FoundryJdbcPreparedStatement(tokenSupplier, this, queryManager, sqlDialect, sql);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        assertNotClosed();
        return new FoundryJdbcDatabaseMetaData(this, connection.url(), catalogManager);
    }

    @Override
    public boolean isValid(int _timeout) {
        // Makes no call to the server and ignores the timeout; a connection reports valid until it
        // is closed.
        return !closed;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        // Being synchronized with this check, concurrent closes shut the query manager down
        // exactly once, and any later close does nothing.
        if (!closed) {
            closed = true;
            queryManager.close();
        }
    }

    private void assertNotClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Connection is closed.");
        }
    }
}
