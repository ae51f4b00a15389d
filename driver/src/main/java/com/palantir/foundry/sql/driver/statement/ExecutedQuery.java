/*
 * Records a submitted query's id, the status the server first returned, and the local time stamped
 * when of is called.
 */
package com.palantir.foundry.sql.driver.statement;

import java.time.Instant;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryStatus;

record ExecutedQuery(QueryId queryId, QueryStatus initialStatus, Instant executeTime) {
    static ExecutedQuery of(QueryId queryId, QueryStatus initialStatus) {
        return new ExecutedQuery(queryId, initialStatus, Instant.now());
    }
}
