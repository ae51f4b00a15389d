/*
 * Helpers that build SQL exceptions carrying a cause and a trace id.
 */
package com.palantir.foundry.sql.driver.exception;

import java.sql.SQLException;
import java.util.Optional;

public final class ExceptionUtils {
    private ExceptionUtils() {}

    public static SQLException toSqlException(String message, Throwable cause, Optional<String> traceId) {
        // For message "Query failed", cause message "timeout" and trace id "t1" this gives "Query
        // failed: timeout (traceId: t1)"; with no trace id the bracketed part is left off.
        return new SQLException(
                message + ": " + cause.getMessage() + traceId.map(id -> " (traceId: " + id + ")").orElse(""), cause);
    }

    /** Throws any throwable without declaring it; callers write {@code throw throwUnchecked(e)}. */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
