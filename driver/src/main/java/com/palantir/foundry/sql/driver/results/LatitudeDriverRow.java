package com.palantir.foundry.sql.driver.results;

import com.palantir.foundry.sql.driver.schema.TimezoneConverter;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

/** A V1 row; dates come as ISO text, timestamps as UTC epoch micros. */
public record LatitudeDriverRow(List<FoundryFieldSchema> schema, List<Object> row, TimezoneConverter timezoneConverter)
        implements DriverRow {
    @Override
    public Object getObject(int index) {
        Object value = row.get(index);
        if (value == null) {
            return null;
        }
        return switch (schema.get(index).type()) {
            case INTEGER -> ((Number) value).intValue();
            case BIGINT -> ((Number) value).longValue();
            case DOUBLE -> ((Number) value).doubleValue();
            case DECIMAL -> new BigDecimal(value.toString());
            case DATE -> Date.valueOf(value.toString());
            case TIMESTAMP -> timezoneConverter.toTimestamp(((Number) value).longValue());
            case BOOLEAN -> value;
            default -> value.toString();
        };
    }
}
