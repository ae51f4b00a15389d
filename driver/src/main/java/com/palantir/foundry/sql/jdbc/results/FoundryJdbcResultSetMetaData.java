/*
 * Describes result columns from the Foundry field schemas, mapping JDBC's 1-based column numbers
 * to list positions. The label is the name, and an unnamed column has an empty name.
 */
package com.palantir.foundry.sql.jdbc.results;

import com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcResultSetMetaData;

import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

public record FoundryJdbcResultSetMetaData(List<FoundryFieldSchema> schema)
        implements AbstractFoundryJdbcResultSetMetaData {
    @Override
    public int getColumnCount() {
        return schema.size();
    }

    @Override
    public String getColumnName(int column) {
        // A column number outside the list throws IndexOutOfBoundsException from List.get, not
        // SQLException.
        return schema.get(column - 1).name().orElse("");
    }

    @Override
    public String getColumnLabel(int column) {
        return getColumnName(column);
    }

    @Override
    public int getColumnType(int column) {
        return schema.get(column - 1).type().getVendorTypeNumber();
    }

    @Override
    public String getColumnTypeName(int column) {
        return schema.get(column - 1).type().getName();
    }

    @Override
    public int isNullable(int column) {
        // Answers only nullable or no-nulls, never columnNullableUnknown.
        return schema.get(column - 1).nullable() ? columnNullable : columnNoNulls;
    }
}
