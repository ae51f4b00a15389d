/*
 * A closable iterator of result rows, each a list of column values, that also exposes the column
 * schema, the query id and the bytes read.
 */
package com.palantir.foundry.sql.query;

import java.util.Iterator;
import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;

public interface ResultIterator extends Iterator<List<Object>>, AutoCloseable {
    List<FoundryFieldSchema> schema();

    QueryId queryId();

    long getBytesRead();

    @Override
    void close();
}
