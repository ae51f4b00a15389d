/*
 * A row whose raw values are converted on each read, using the type at the same index of its
 * schema and the row's timezone for timestamps.
 */
package com.palantir.foundry.sql.driver.results;

import com.palantir.foundry.sql.driver.schema.TimezoneConverter;

import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

public record LatitudeDriverRow(List<FoundryFieldSchema> schema, List<Object> row, TimezoneConverter timezoneConverter)
        implements DriverRow {
    @Override
    public Object getObject(int index) {
        return DriverRow.toJdbcValue(schema.get(index).type(), row.get(index), timezoneConverter);
    }
}
