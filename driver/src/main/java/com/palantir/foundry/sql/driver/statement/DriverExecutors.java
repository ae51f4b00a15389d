/*
 * Holds one process-wide cached pool of daemon threads named foundry-sql-ticket-buffer-N, returned
 * by ticketStreamBufferExecutor; the private constructor prevents instantiation.
 */
package com.palantir.foundry.sql.driver.statement;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import shadow.palantir.driver.com.google.common.util.concurrent.ThreadFactoryBuilder;

public final class DriverExecutors {
    private static final Executor TICKET_STREAM_BUFFER_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("foundry-sql-ticket-buffer-%d").build());

    public static Executor ticketStreamBufferExecutor() {
        return TICKET_STREAM_BUFFER_EXECUTOR;
    }

    private DriverExecutors() {}
}
