/*
 * Closes resources on error and cleanup paths without letting a close failure replace the outcome
 * already under way.
 */
package com.palantir.foundry.sql.query;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.collect.ObjectArrays;

public final class Closeables {
    private Closeables() {}

    public static void closeSuppressed(Throwable error, AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // The close failure is attached to the original error, so neither is lost.
                error.addSuppressed(e);
            }
        }
    }

    public static void closeQuietly(AutoCloseable closeable, Logger log, String message, Object... args) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Appending the exception as the last argument lets SLF4J log it with its stack trace.
            log.warn(message, ObjectArrays.concat(args, e));
        }
    }
}
