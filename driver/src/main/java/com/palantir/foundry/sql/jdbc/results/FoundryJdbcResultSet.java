/*
 * Presents a row iterator as a forward-only JDBC result set. next advances a single current row,
 * and getObject reads a 1-based column from it and records wasNull. The typed getters in this
 * class all go through getObject. Numeric getters pass through getBigDecimal, which converts other
 * values by their text, while the date getters only cast. close can be called more than once and
 * closes the row iterator; after it, next and getObject fail.
 */
package com.palantir.foundry.sql.jdbc.results;

import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcResultSet;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

/** A forward-only result set over rows in the JDBC types of their columns; numbers and text convert. */
public final class FoundryJdbcResultSet implements AbstractFoundryJdbcResultSet {
    private final Statement statement;
    private final List<FoundryFieldSchema> columns;
    private final AutoCloseableIterator<DriverRow> rows;
    /**
     * Null before the first next and again once the rows run out; getObject then reports that
     * there is no current row.
     */
    private DriverRow current = null;
    private boolean wasNull = false;
    private boolean closed = false;

    private FoundryJdbcResultSet(
            Statement statement, List<FoundryFieldSchema> columns, AutoCloseableIterator<DriverRow> rows) {
        this.statement = statement;
        this.columns = columns;
        this.rows = rows;
    }

    public static FoundryJdbcResultSet of(
            Statement statement, List<FoundryFieldSchema> columns, AutoCloseableIterator<DriverRow> rows) {
        return new FoundryJdbcResultSet(statement, columns, rows);
    }

    @Override
    public boolean next() throws SQLException {
        assertNotClosed();
        try {
            // An exhausted iterator leaves current null, so further calls past the end keep
            // answering false. The iterator stays open until close is called.
            current = rows.hasNext() ? rows.next() : null;
        } catch (RuntimeException e) {
            // Runtime failures while reading rows become SQLExceptions with the same message.
            throw new SQLException(e.getMessage(), e);
        }
        return current != null;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            rows.close();
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public int findColumn(String label) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            // Matching ignores case, and the first matching column wins. An unnamed column
            // compares as the empty string.
            if (columns.get(i).name().orElse("").equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        throw new SQLException("No column " + label);
    }

    @Override
    public ResultSetMetaData getMetaData() {
        // Builds a new metadata object over the same column list on each call.
        return new FoundryJdbcResultSetMetaData(columns);
    }

    @Override
    public Statement getStatement() {
        return statement;
    }

    @Override
    public Object getObject(int column) throws SQLException {
        assertNotClosed();
        if (current == null) {
            throw new SQLException("No current row");
        }
        if (column < 1 || column > columns.size()) {
            throw new SQLException("No column " + column);
        }
        // JDBC columns count from 1, and the row counts from 0.
        Object value = current.getObject(column - 1);
        wasNull = value == null;
        return value;
    }

    @Override
    public String getString(int column) throws SQLException {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    @Override
    public int getInt(int column) throws SQLException {
        // intValue drops any fraction and keeps only the low 32 bits, so 3.9 gives 3.
        return number(column).intValue();
    }

    @Override
    public long getLong(int column) throws SQLException {
        return number(column).longValue();
    }

    @Override
    public double getDouble(int column) throws SQLException {
        return number(column).doubleValue();
    }

    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        Object value = getObject(column);
        // Null and values that are already BigDecimal return as they are. Others parse from
        // toString: Integer 7 gives 7 and Double 2.5 gives 2.5, while text such as "abc", or a
        // double's "NaN", ends in an SQLException.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            throw new SQLException("Column " + column + " is not a number: " + value, e);
        }
    }

    @Override
    public boolean getBoolean(int column) throws SQLException {
        Object value = getObject(column);
        // A non-Boolean value counts as true when its number is non-zero. "0" gives false and "-3"
        // gives true, and null gives false through number's zero.
        return value instanceof Boolean bool ? bool : number(column).signum() != 0;
    }

    @Override
    public Date getDate(int column) throws SQLException {
        return get(column, Date.class);
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        return get(column, Timestamp.class);
    }

    /** Zero for SQL NULL, as the primitive getters answer it. */
    private BigDecimal number(int column) throws SQLException {
        BigDecimal value = getBigDecimal(column);
        return value == null ? BigDecimal.ZERO : value;
    }

    private <T> T get(int column, Class<T> type) throws SQLException {
        Object value = getObject(column);
        // Only an object already of the requested class passes, and a value of any other class
        // makes this throw. Null passes and casts to null.
        if (value != null && !type.isInstance(value)) {
            throw new SQLException("Column " + column + " is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    private void assertNotClosed() throws SQLException {
        if (closed) {
            throw new SQLException("Result set is closed.");
        }
    }
}
