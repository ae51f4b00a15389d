/*
 * Answers JDBC metadata calls for one connection. Identity calls return the record's stored
 * connection and URL or the driver constants. The catalog, schema, table and column listings each
 * hand their arguments to the catalog manager and pass the table it returns through resultSet.
 * resultSet turns that table's schema and rows into a forward-only FoundryJdbcResultSet and
 * recasts any RuntimeException as an SQLException.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.catalog.CatalogManager;
import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.driver.schema.SchemaConverter;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcDatabaseMetaData;
import com.palantir.foundry.sql.jdbc.results.FoundryJdbcResultSet;
import com.palantir.foundry.sql.jdbc.utils.FoundryJdbcConstants;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking.MetadataTable;

record FoundryJdbcDatabaseMetaData(Connection connection, String url, CatalogManager catalogManager)
        implements AbstractFoundryJdbcDatabaseMetaData {
    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public String getDriverName() {
        return FoundryJdbcConstants.DRIVER_NAME;
    }

    @Override
    public String getDriverVersion() {
        // Joins the two constant numbers with a dot, so major 1 and minor 0 give "1.0".
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        return FoundryJdbcConstants.majorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return FoundryJdbcConstants.minorVersion();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return resultSet(catalogManager::getCatalogs);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Forwards null for both catalog and pattern, which is the JDBC form of an unfiltered
        // schema request.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return resultSet(() -> catalogManager.getSchemas(catalog, schemaPattern));
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types)
            throws SQLException {
        return resultSet(() -> catalogManager.getTables(catalog, schemaPattern, tablePattern, types));
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        return resultSet(() -> catalogManager.getColumns(catalog, schemaPattern, tablePattern, columnPattern));
    }

    /**
     * Takes a Supplier rather than the table itself, so the catalog manager call runs inside the
     * try and its runtime failures become SQLExceptions.
     */
    private static ResultSet resultSet(Supplier<MetadataTable> table) throws SQLException {
        try {
            MetadataTable rows = table.get();
            // The null statement is what getStatement answers on these result sets. Each row's get
            // method serves as the DriverRow lookup.
            return FoundryJdbcResultSet.of(
                    null,
                    SchemaConverter.INSTANCE.toFriendlySchema(rows.schema()),
                    AutoCloseableIterator.wrap(rows.rows().stream().map(row -> (DriverRow) row::get).iterator()));
        } catch (RuntimeException e) {
            throw new SQLException("Failed reading metadata: " + e.getMessage(), e);
        }
    }
}
