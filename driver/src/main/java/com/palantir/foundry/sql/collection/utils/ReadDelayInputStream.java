/*
 * Times each read of the wrapped stream with the given ticker. When a single call takes longer
 * than the optional limit, it reports the read through the remote logger with the trace id and the
 * delay, then fails that read with an IOException. With no limit set, reads pass through unchanged
 * apart from the two ticker readings.
 */
package com.palantir.foundry.sql.collection.utils;

import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.RemoteLogger;
import com.palantir.logsafe.SafeArg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Optional;

import shadow.palantir.driver.com.google.common.base.Ticker;

/** Fails, and reports, a read slower than the fail-on-read delay. */
public final class ReadDelayInputStream extends FilterInputStream {
    /**
     * Empty means no limit, so no read ever fails for slowness.
     */
    private final Optional<Duration> failOnReadDelay;
    private final Ticker ticker;
    private final RemoteLogger remoteLogger;
    private final String traceId;

    public ReadDelayInputStream(
            InputStream in, Optional<Duration> failOnReadDelay, Ticker ticker, RemoteLogger remoteLogger, String traceId) {
        super(in);
        this.failOnReadDelay = failOnReadDelay;
        this.ticker = ticker;
        this.remoteLogger = remoteLogger;
        this.traceId = traceId;
    }

    @Override
    public int read() throws IOException {
        long start = ticker.read();
        int read = super.read();
        checkDelay(start);
        return read;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        long start = ticker.read();
        int read = super.read(buffer, offset, length);
        checkDelay(start);
        return read;
    }

    /**
     * The bytes of a slow read are already in the caller's buffer when this throws. For example,
     * with a limit of 2 s, a read that takes 3 s fills the buffer and still fails. Only a delay
     * strictly greater than the limit counts, so a read equal to it passes.
     */
    private void checkDelay(long start) throws IOException {
        Duration delay = Duration.ofNanos(ticker.read() - start);
        if (failOnReadDelay.isPresent() && delay.compareTo(failOnReadDelay.get()) > 0) {
            IOException error = new IOException("Reading results took " + delay + ", longer than " + failOnReadDelay.get());
            remoteLogger.report("Slow read of query results", error, Args.traceId(traceId), SafeArg.of("delay", delay));
            throw error;
        }
    }
}
