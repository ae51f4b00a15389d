package com.palantir.foundry.sql.driver.results;

import com.palantir.foundry.sql.driver.schema.TimezoneConverter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;

/** One row, its values in the JDBC types of the friendly schema; null for SQL NULL. */
public interface DriverRow {
    Object getObject(int index);

    /** Converts a value as results carry it, dates as epoch days and timestamps as UTC epoch micros. */
    static Object toJdbcValue(JDBCType type, Object value, TimezoneConverter timezoneConverter) {
        if (value == null) {
            return null;
        }
        return switch (type) {
            case INTEGER -> ((Number) value).intValue();
            case BIGINT -> ((Number) value).longValue();
            case DOUBLE -> ((Number) value).doubleValue();
            case DECIMAL -> new BigDecimal(value.toString());
            case DATE -> Date.valueOf(LocalDate.ofEpochDay(((Number) value).longValue()));
            case TIMESTAMP -> timezoneConverter.toTimestamp(((Number) value).longValue());
            case BOOLEAN -> value;
            default -> value.toString();
        };
    }
}
