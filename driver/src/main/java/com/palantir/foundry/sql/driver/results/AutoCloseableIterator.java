/*
 * An iterator with a close step, made by wrapping a plain iterator together with an optional
 * action to run on close.
 */
package com.palantir.foundry.sql.driver.results;

import java.util.Iterator;

import shadow.palantir.driver.com.google.common.collect.Iterators;

public interface AutoCloseableIterator<T> extends Iterator<T>, AutoCloseable {
    @Override
    void close();

    static <T> AutoCloseableIterator<T> wrap(Iterator<T> iterator) {
        // With no action given, close does nothing.
        return wrap(iterator, () -> {});
    }

    static <T> AutoCloseableIterator<T> wrap(Iterator<T> iterator, Runnable closer) {
        return new AutoCloseableIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void close() {
                closer.run();
            }
        };
    }

    static <T> AutoCloseableIterator<T> limit(AutoCloseableIterator<T> iterator, int limit) {
        // Iterators.limit stops after the given number of elements, for example 10 rows of a
        // 1000-row stream. Close still reaches the original iterator, so it is closed even though
        // the rest of its rows were never read.
        return wrap(Iterators.limit(iterator, limit), iterator::close);
    }
}
