/*
 * Defines what a statement needs from a query manager: describe a query's schema, run it to a
 * QueryResult, cancel by query id, and close; every call takes an auth header supplier rather than
 * a fixed header.
 */
package com.palantir.foundry.sql.driver.statement;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface QueryManager extends AutoCloseable {

    List<FoundryFieldSchema> describeQuery(
            Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters)
            throws SQLException;

    QueryResult query(Supplier<AuthHeader> authHeader, String query, SqlDialect sqlDialect, Parameters inputParameters)
            throws SQLException;

    void cancel(Supplier<AuthHeader> authHeader, QueryId query);

    /**
     * Redeclared without a throws clause, so closing a manager never forces callers to handle a
     * checked exception.
     */
    @Override
    void close();
}
