/*
 * Runs ad hoc SQL in the connection's dialect through the base statement's executeSql.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.statement.QueryManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Parameters;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public final class FoundryJdbcStatement extends FoundryJdbcBaseStatement {
    private final SqlDialect sqlDialect;

    FoundryJdbcStatement(
            Supplier<AuthHeader> authHeader, Connection connection, QueryManager queryManager, SqlDialect sqlDialect) {
        super(authHeader, connection, queryManager);
        this.sqlDialect = sqlDialect;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        // Passes an empty Parameters list, since a plain statement binds no placeholders.
        return executeSql(sql, sqlDialect, Parameters.of(List.of()));
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        // The result set returned by executeQuery is not used in this method. True is the JDBC
        // answer for a statement that yields a result set.
        executeQuery(sql);
        return true;
    }
}
