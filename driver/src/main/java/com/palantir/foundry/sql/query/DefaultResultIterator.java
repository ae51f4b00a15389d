/*
 * Streams query results ticket by ticket. The downloader steps through the tickets and loads each
 * one's bytes, the decoder turns those bytes into rows, and hasNext moves to the next ticket when
 * the current one runs dry. The constructor opens the first ticket to learn the schema. A byte
 * counter wraps each stream, so getBytesRead can add the current stream's count to that of earlier
 * streams.
 */
package com.palantir.foundry.sql.query;

import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.logsafe.SafeArg;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.io.CountingInputStream;
import shadow.palantir.driver.com.palantir.conjure.java.lib.SafeLong;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.org.apache.arrow.memory.BufferAllocator;

/**
 * Reads the tickets in turn. A broken ticket stream of results that may be read again is reloaded past the
 * rows already returned, up to {@value #MAX_RELOADS} times a ticket. Closing releases the query's allocator.
 */
final class DefaultResultIterator implements ResultIterator {
    private static final Logger log = DriverLoggerFactory.getLogger(DefaultResultIterator.class);
    private static final int MAX_RELOADS = 3;

    /**
     * A random id generated for each iterator.
     */
    private final QueryId queryId = QueryId.of(UUID.randomUUID().toString());
    private final TicketDownloader downloader;
    private final TicketDecoder decoder;
    private final boolean canRetry;
    private final BufferAllocator allocator;
    private final List<FoundryFieldSchema> schema;
    private TicketDecoder.Rows current = null;
    private CountingInputStream currentBytes = null;
    private long bytesOfEarlierStreams = 0;
    private long rowsOfCurrentTicket = 0;
    private int reloads = 0;

    DefaultResultIterator(
            TicketDownloader downloader, TicketDecoder decoder, boolean canRetry, BufferAllocator allocator) {
        this.downloader = downloader;
        this.decoder = decoder;
        this.canRetry = canRetry;
        this.allocator = allocator;
        nextTicket();
        // With no tickets at all, current stays null and the schema is empty.
        this.schema = current == null ? List.of() : current.schema();
    }

    @Override
    public List<FoundryFieldSchema> schema() {
        return schema;
    }

    @Override
    public QueryId queryId() {
        return queryId;
    }

    @Override
    public long getBytesRead() {
        return bytesOfEarlierStreams + (currentBytes == null ? 0 : currentBytes.getCount());
    }

    @Override
    public boolean hasNext() {
        while (current != null) {
            try {
                if (current.hasNext()) {
                    return true;
                }
                nextTicket();
            } catch (RuntimeException e) {
                // The reload count restarts at zero for every new ticket, so each ticket allows
                // three reloads. The fourth failure on one ticket, or any failure when reloading
                // is off, is rethrown.
                if (!canRetry || ++reloads > MAX_RELOADS) {
                    throw e;
                }
                log.warn("Ticket stream broke after {} rows; reloading it", SafeArg.of("rows", rowsOfCurrentTicket), e);
                // Reopens the same ticket and asks it to skip the rows already returned, so a
                // break after 500 rows reloads from row 500.
                open(rowsOfCurrentTicket);
            }
        }
        return false;
    }

    @Override
    public List<Object> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The row is counted before it is returned, so a later reload skips it.
        rowsOfCurrentTicket++;
        return current.next();
    }

    @Override
    public void close() {
        closeCurrent();
        downloader.close();
        // The allocator closes last, after the stream and the downloader have been closed.
        allocator.close();
    }

    private void nextTicket() {
        closeCurrent();
        reloads = 0;
        if (downloader.next()) {
            open(0);
        }
    }

    private void open(long rowsToSkip) {
        closeCurrent();
        // Set before loading, so a failure while loading a new ticket is retried from row 0.
        rowsOfCurrentTicket = rowsToSkip;
        currentBytes = new CountingInputStream(downloader.loadCurrent(SafeLong.of(rowsToSkip)).stream());
        current = decoder.decode(currentBytes);
    }

    private void closeCurrent() {
        if (current != null) {
            // The closed stream's bytes stay in the running total, including the bytes of a stream
            // that broke and was reloaded.
            bytesOfEarlierStreams += currentBytes.getCount();
            current.close();
            current = null;
            currentBytes = null;
        }
    }
}
