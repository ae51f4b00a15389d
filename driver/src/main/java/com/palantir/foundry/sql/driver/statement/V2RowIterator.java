package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.query.ResultIterator;

import java.util.Iterator;
import java.util.List;

/**
 * Adapts V2 results to driver rows, each of which reads values straight from the returned list
 * with no type conversion. Close has to be called on this record directly, since Iterator has no
 * close.
 */
record V2RowIterator(ResultIterator result) implements Iterator<DriverRow> {
    @Override
    public boolean hasNext() {
        return result.hasNext();
    }

    @Override
    public DriverRow next() {
        List<Object> values = result.next();
        return values::get;
    }

    void close() {
        result.close();
    }
}
