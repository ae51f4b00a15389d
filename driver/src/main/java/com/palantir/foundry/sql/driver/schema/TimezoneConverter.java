/*
 * Turns UTC epoch microseconds into a timestamp that shows the wall-clock time in the given zone.
 */
package com.palantir.foundry.sql.driver.schema;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

public record TimezoneConverter(ZoneId zoneId) {
    public static TimezoneConverter utc() {
        return new TimezoneConverter(ZoneOffset.UTC);
    }

    public Timestamp toTimestamp(long epochMicros) {
        // For example, 1,500,000 micros with the UTC converter give 1970-01-01 00:00:01.5.
        return Timestamp.valueOf(LocalDateTime.ofInstant(Instant.EPOCH.plus(epochMicros, ChronoUnit.MICROS), zoneId));
    }
}
