// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

public record SqlExecuteResponse(QueryId queryId, QueryStatus status) {
    public QueryId getQueryId() { return queryId; }
    public QueryStatus getStatus() { return status; }
}
