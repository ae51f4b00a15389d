/*
 * Turns a query's result tickets into a one-way sequence of StreamLoaders. A caller advances with
 * next and opens the current ticket with loadCurrent. A loader either opens a server stream on
 * demand at a given row offset, or holds bytes already downloaded in memory. Buffering is used
 * only when a buffer count is configured. Tickets small enough are then downloaded with retries,
 * in parallel on the executor when there is more than one. close only marks the downloader closed
 * and drops its references.
 */
package com.palantir.foundry.sql.query;

import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.logsafe.DoNotLog;
import com.palantir.logsafe.Preconditions;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.exceptions.SafeRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.io.ByteStreams;
import shadow.palantir.driver.com.palantir.common.streams.MoreStreams;
import shadow.palantir.driver.com.palantir.conjure.java.lib.SafeLong;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlQueryServiceV2Blocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Ticket;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.TicketInfo;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;
import shadow.palantir.driver.com.palantir.tracing.DeferredTracer;
import shadow.palantir.driver.org.apache.commons.io.input.AutoCloseInputStream;
import shadow.palantir.driver.org.immutables.value.Value;

/**
 * Represents fallible IO downloading foundry SQL results.
 */
final class TicketDownloader implements AutoCloseable {
    private static final Logger log = DriverLoggerFactory.getLogger(TicketDownloader.class);

    /**
     * Total attempts, not extra retries: a failing download is tried three times, with two sleeps
     * of RETRY_SLEEP_DURATION (6 seconds in all) between them.
     */
    private static final int RETRY_COUNT = 3;
    private static final Duration RETRY_SLEEP_DURATION = Duration.ofSeconds(3);

    private final Supplier<AuthHeader> authHeader;
    private final SqlQueryServiceV2Blocking client;
    private final boolean compress;
    /**
     * Compared against each ticket's estimated size to decide whether to buffer it.
     */
    private final int maxStreamSizeToBuffer;
    private final DeferredTracer queryTrace;
    /**
     * The iterator is lazy: no ticket is buffered or mapped until next pulls it.
     */
    private Iterator<StreamLoader> ticketStreams;
    /**
     * Stays null until next first returns true; loadCurrent needs it set.
     */
    private StreamLoader current = null;
    private boolean closed = false;

    TicketDownloader(
            Supplier<AuthHeader> authHeader,
            SqlQueryServiceV2Blocking client,
            Executor bufferExecutor,
            List<TicketInfo> tickets,
            boolean compress,
            Optional<Integer> numTicketStreamsToBuffer,
            Optional<Integer> bufferStreamSizeCap) {
        this.authHeader = authHeader;
        this.client = client;
        this.compress = compress;
        // An absent cap means any ticket that reports an estimated size below Integer.MAX_VALUE is
        // buffered.
        this.maxStreamSizeToBuffer = bufferStreamSizeCap.orElse(Integer.MAX_VALUE);
        this.queryTrace = new DeferredTracer("foundry-sql-driver: load-stream");
        if (numTicketStreamsToBuffer.isPresent() && numTicketStreamsToBuffer.get() > 0) {
            // A single ticket is buffered on the calling thread when next pulls it, without going
            // through bufferExecutor.
            if (tickets.size() == 1) {
                this.ticketStreams = tickets.stream()
                        .map(this::bufferStreamIfWithinLimit)
                        .iterator();
            } else {
                // Runs bufferStreamIfWithinLimit on bufferExecutor for up to
                // numTicketStreamsToBuffer tickets at a time, and the iterator blocks until a
                // result is available.
                this.ticketStreams = MoreStreams.blockingStreamWithParallelism(
                                tickets.stream(),
                                this::bufferStreamIfWithinLimit,
                                bufferExecutor,
                                numTicketStreamsToBuffer.get())
                        .iterator();
            }
        } else {
            // Without buffering, each ticket's stream is opened only when loadCurrent is called.
            this.ticketStreams = tickets.stream().map(this::getStreamSupplier).iterator();
        }
    }

    boolean next() {
        Preconditions.checkState(!closed, "Ticket downloader is closed");
        try {
            if (!ticketStreams.hasNext()) {
                return false;
            }
            current = ticketStreams.next();
            return true;
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Must follow a next call that returned true. A nonzero rowsToSkip works only for lazy
     * loaders.
     */
    Stream loadCurrent(SafeLong rowsToSkip) {
        Preconditions.checkState(!closed, "Ticket downloader is closed");
        return queryTrace.withTrace(() -> current.load(rowsToSkip));
    }

    private StreamLoader bufferStreamIfWithinLimit(TicketInfo ticket) {
        return queryTrace.withTrace(() -> {
            // Buffers only when an estimate is present and strictly below the cap. With a cap of
            // 100, size 99 is buffered and size 100 stays lazy; a ticket with no estimate is never
            // buffered.
            if (ticket.getEstimatedSize().isPresent()
                    && ticket.getEstimatedSize().get().longValue() < maxStreamSizeToBuffer) {
                return bufferStream(ticket);
            } else {
                return getStreamSupplier(ticket);
            }
        });
    }

    /**
     * The download happens here, not in the returned loader. Each load wraps the same byte array
     * in a new ByteArrayInputStream, so it can be loaded more than once.
     */
    private StreamLoader bufferStream(TicketInfo ticket) {
        try {
            byte[] bytes = bufferStreamToBytes(ticket);
            return rowsToSkip -> {
                // The buffered bytes start at row zero, so a load at a row offset is refused.
                Preconditions.checkState(rowsToSkip.longValue() == 0, "Buffered stream cannot be loaded at an offset");
                return Stream.of(ticket.getTicket(), new ByteArrayInputStream(bytes));
            };
        } catch (IOException e) {
            throw new SafeRuntimeException("Failed buffering stream", e);
        }
    }

    private byte[] bufferStreamToBytes(TicketInfo ticket) throws IOException {
        int attempt = 0;
        while (true) {
            attempt++;
            // A failure to open the stream (SafeRuntimeException from getStream) or to read it is
            // caught below and counts as a failed attempt.
            try (InputStream stream = getStream(ticket, SafeLong.of(0)).stream()) {
                byte[] bytes = ByteStreams.toByteArray(stream);
                // Integer division rounds down, so 2,500,000 bytes logs 2 and anything under
                // 1,000,000 logs 0.
                log.debug("Buffered stream: {}MB", SafeArg.of("mb", bytes.length / 1_000_000));
                return bytes;
            } catch (Exception e) {
                // On the third failure the last exception is rethrown as is; earlier ones are only
                // logged.
                if (attempt >= RETRY_COUNT) {
                    throw e;
                }
                log.warn("Failed buffering stream. Will retry.", e);
                sleep(RETRY_SLEEP_DURATION);
            }
        }
    }

    private StreamLoader getStreamSupplier(TicketInfo ticket) {
        return rowsToSkip -> getStream(ticket, rowsToSkip);
    }

    private Stream getStream(TicketInfo ticket, SafeLong rowsToSkip) {
        InputStream stream = null;
        try {
            stream = client.getStream(
                    authHeader.get(),
                    Optional.of(compress),
                    Optional.of(rowsToSkip),
                    Optional.empty(),
                    ticket.getTicket());
            // AutoCloseInputStream closes the underlying HTTP stream once it reaches end of input,
            // as well as on close.
            return Stream.of(ticket.getTicket(),
                AutoCloseInputStream.builder().setInputStream(stream).get());
        } catch (Exception e) {
            // Closes any stream opened before the failure, adding close errors to e as suppressed.
            Closeables.closeSuppressed(e, stream);
            throw new SafeRuntimeException("Failed opening stream", e);
        }
    }

    private static void sleep(Duration duration) {
        try {
            // Interruption is turned into an unchecked exception, which ends the retry loop.
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void close() {
        closed = true;
        current = null;
        ticketStreams = null;
    }

    /**
     * Gives a Stream for one ticket that starts after rowsToSkip rows; buffered loaders accept
     * only zero.
     */
    @FunctionalInterface
    interface StreamLoader {
        Stream load(SafeLong rowsToSkip);
    }

    /**
     * Pairs the ticket with its open input stream; the immutable implementation is generated as
     * ImmutableStream.
     */
    @DoNotLog
    @Value.Immutable
    interface Stream {
        @Value.Parameter
        Ticket ticket();

        @Value.Parameter
        InputStream stream();

        static Stream of(Ticket ticket, InputStream stream) {
            return ImmutableStream.of(ticket, stream);
        }
    }
}
