package com.palantir.foundry.sql.collection.utils;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.concurrent.Executor;

import shadow.palantir.driver.org.apache.commons.io.IOUtils;

/** Closes on an executor, so a close that waits on the network does not block the reader. */
public final class AsyncCloseInputStream extends FilterInputStream {
    private final Executor closeExecutor;

    public AsyncCloseInputStream(InputStream in, Executor closeExecutor) {
        super(in);
        this.closeExecutor = closeExecutor;
    }

    @Override
    public void close() {
        closeExecutor.execute(() -> IOUtils.closeQuietly(in));
    }
}
