/*
 * Writes a failure report to the driver log at error level, with its arguments joined as name and
 * value pairs, for example "Slow read of query results (traceId: t1, delay: PT3S)".
 */
package com.palantir.foundry.sql.driver.logging;

import com.palantir.logsafe.Arg;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class RemoteLogger {
    private static final Logger log = DriverLoggerFactory.getLogger(RemoteLogger.class);

    public void report(String message, Throwable error, Arg<?>... args) {
        log.error("{} ({})", message, Arrays.stream(args)
                .map(arg -> arg.getName() + ": " + arg.getValue())
                .collect(Collectors.joining(", ")), error);
    }
}
