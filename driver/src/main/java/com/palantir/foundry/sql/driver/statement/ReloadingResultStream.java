/*
 * Reads a query's result bytes through a loader that opens the stream either from the start or
 * from a byte offset.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.logsafe.SafeArg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.tracing.DeferredTracer;
import shadow.palantir.driver.org.apache.commons.io.IOUtils;

/** When a read fails, reopens the stream at the byte where it broke, up to {@value #MAX_RELOADS} times. */
final class ReloadingResultStream extends InputStream {
    private static final Logger log = DriverLoggerFactory.getLogger(ReloadingResultStream.class);
    private static final int MAX_RELOADS = 3;

    private final Function<Optional<StreamToken>, StreamResponse> loader;
    private final QueryId queryId;
    private final DeferredTracer tracer;
    private InputStream current;
    private long position = 0;
    /**
     * Counts reopenings over the stream's whole life and is never reset, so three failures spread
     * across a long read use up the limit just as three in a row would.
     */
    private int reloads = 0;

    ReloadingResultStream(
            Function<Optional<StreamToken>, StreamResponse> loader, QueryId queryId, DeferredTracer tracer) {
        this.loader = loader;
        this.queryId = queryId;
        this.tracer = tracer;
        // The first stream is opened here, inside the tracer, so a failure to open is raised by
        // the constructor rather than by the first read.
        this.current = tracer.withTrace(() -> loader.apply(Optional.empty())).stream();
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        // Masking with 0xff turns the signed byte into a value from 0 to 255, so a byte of -1 is
        // not mistaken for end of stream.
        return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        while (true) {
            try {
                int read = current.read(buffer, offset, length);
                // End of stream returns -1, which must not move the position back.
                position += Math.max(read, 0);
                return read;
            } catch (IOException e) {
                if (++reloads > MAX_RELOADS) {
                    throw e;
                }
                log.warn("Result stream of query {} broke at byte {}; reopening it",
                        Args.queryId(queryId), SafeArg.of("position", position), e);
                IOUtils.closeQuietly(current);
                // For example, a break after 1000 bytes reopens with token 1000, and the loop
                // retries the read into the same buffer at the same offset.
                current = tracer.withTrace(() -> loader.apply(Optional.of(StreamToken.of(position)))).stream();
            }
        }
    }

    @Override
    public void close() throws IOException {
        current.close();
    }
}
