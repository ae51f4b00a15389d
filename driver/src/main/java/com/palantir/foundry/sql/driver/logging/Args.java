/*
 * Builds the named safe log arguments for connection, query and trace ids, so that log lines and
 * reports use the same names; a query id is logged as its string value.
 */
package com.palantir.foundry.sql.driver.logging;

import com.palantir.logsafe.SafeArg;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;

public final class Args {
    private Args() {}

    public static SafeArg<String> connectionId(String connectionId) {
        return SafeArg.of("connectionId", connectionId);
    }

    public static SafeArg<String> queryId(QueryId queryId) {
        return SafeArg.of("queryId", queryId.value());
    }

    public static SafeArg<String> traceId(String traceId) {
        return SafeArg.of("traceId", traceId);
    }
}
