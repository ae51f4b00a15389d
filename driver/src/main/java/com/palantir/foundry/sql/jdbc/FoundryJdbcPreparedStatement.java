/*
 * Holds one SQL text with its dialect and a map of bound parameters keyed by JDBC index.
 * executeQuery and getMetaData both hand the text, the dialect and the values bound at that moment
 * to the base statement's executeSql or describeSql. setObject picks the JDBC type from the
 * value's exact class. setNull and setObject both store through set, which keeps each value as
 * optional text.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.statement.QueryManager;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcPreparedStatement;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.ParameterValue;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

/** Sends its SQL with the values bound, as ISO text, in order; the typed setters bind through setObject. */
public final class FoundryJdbcPreparedStatement extends FoundryJdbcBaseStatement
        implements AbstractFoundryJdbcPreparedStatement {
    /**
     * Lookup is by exact class, so subclasses of these and unlisted types such as Float or Short
     * make setObject throw. Map.of accepts at most ten pairs, and this map already uses all ten.
     */
    private static final Map<Class<?>, JDBCType> OBJECT_TYPES = Map.of(
            String.class, JDBCType.VARCHAR, Integer.class, JDBCType.INTEGER, Long.class, JDBCType.BIGINT,
            Double.class, JDBCType.DOUBLE, BigDecimal.class, JDBCType.DECIMAL, Boolean.class, JDBCType.BOOLEAN,
            Date.class, JDBCType.DATE, LocalDate.class, JDBCType.DATE,
            Timestamp.class, JDBCType.TIMESTAMP, LocalDateTime.class, JDBCType.TIMESTAMP);

    private final SqlDialect sqlDialect;
    private final String sql;
    /**
     * A TreeMap yields the values in ascending index order whatever order they were set in.
     * Setting an index again replaces its earlier value.
     */
    private final Map<Integer, ParameterValue> parameters = new TreeMap<>();

    FoundryJdbcPreparedStatement(
            Supplier<AuthHeader> authHeader,
            Connection connection,
            QueryManager queryManager,
            SqlDialect sqlDialect,
            String sql) {
        super(authHeader, connection, queryManager);
        this.sqlDialect = sqlDialect;
        this.sql = sql;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return executeSql(sql, sqlDialect, parameters());
    }

    @Override
    public boolean execute() throws SQLException {
        // Every statement runs as a query, so this answers true, which JDBC reads as a result set
        // being available.
        executeQuery();
        return true;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return describeSql(sql, sqlDialect, parameters());
    }

    @Override
    public void clearParameters() {
        parameters.clear();
    }

    /**
     * JDBCType.valueOf throws IllegalArgumentException for a type code it does not know.
     */
    @Override
    public void setNull(int index, int sqlType) {
        set(index, JDBCType.valueOf(sqlType), null);
    }

    @Override
    public void setObject(int index, Object value) {
        // Null binds as JDBCType.NULL with no text. A Timestamp is turned into a LocalDateTime
        // first, so its text uses the ISO form with a T between date and time instead of
        // Timestamp.toString's space.
        if (value == null) {
            setNull(index, JDBCType.NULL.getVendorTypeNumber());
        } else if (OBJECT_TYPES.containsKey(value.getClass())) {
            set(index, OBJECT_TYPES.get(value.getClass()), value instanceof Timestamp time ? time.toLocalDateTime() : value);
        } else {
            throw AbstractFoundryJdbcWrapper.unsupported();
        }
    }

    private void set(int index, JDBCType type, Object value) {
        // A null value becomes an empty Optional. Otherwise toString gives the text, so Integer 42
        // is sent as "42".
        parameters.put(index, new ParameterValue(type, Optional.ofNullable(value).map(Object::toString)));
    }

    private Parameters parameters() {
        // Only the indexes that were set are sent, as a plain list in index order that carries no
        // index numbers. Setting indexes 1 and 3 yields a list of two values.
        return Parameters.of(parameters.values().stream().toList());
    }
}
