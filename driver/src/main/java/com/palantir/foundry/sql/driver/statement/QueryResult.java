/*
 * Result of one query: its id, an optional row count, the column schema and a closable iterator
 * over its rows, put together through a mutable builder.
 */
package com.palantir.foundry.sql.driver.statement;

import com.palantir.foundry.sql.driver.results.AutoCloseableIterator;
import com.palantir.foundry.sql.driver.results.DriverRow;

import java.util.List;
import java.util.Optional;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;

public record QueryResult(
        QueryId queryId,
        Optional<Long> rowCount,
        List<FoundryFieldSchema> columnTypes,
        AutoCloseableIterator<DriverRow> rowIterator) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private QueryId queryId;
        /**
         * Stays empty unless rowCount is called, so a result built without a count reports none
         * rather than zero.
         */
        private Optional<Long> rowCount = Optional.empty();
        private List<FoundryFieldSchema> columnTypes;
        private AutoCloseableIterator<DriverRow> rowIterator;

        public Builder queryId(QueryId value) {
            queryId = value;
            return this;
        }

        public Builder rowCount(long value) {
            rowCount = Optional.of(value);
            return this;
        }

        public Builder columnTypes(List<FoundryFieldSchema> value) {
            columnTypes = value;
            return this;
        }

        public Builder rowIterator(AutoCloseableIterator<DriverRow> value) {
            rowIterator = value;
            return this;
        }

        /**
         * Build checks nothing: any field left unset is null, except the row count, which is
         * empty. The builder can be reused, and later setter calls do not change a result already
         * built.
         */
        public QueryResult build() {
            return new QueryResult(queryId, rowCount, columnTypes, rowIterator);
        }
    }
}
