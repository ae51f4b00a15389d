// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

public record RunningQueryStatusV2(QueryIdV2 queryId) {
    public QueryIdV2 getQueryId() { return queryId; }
}
