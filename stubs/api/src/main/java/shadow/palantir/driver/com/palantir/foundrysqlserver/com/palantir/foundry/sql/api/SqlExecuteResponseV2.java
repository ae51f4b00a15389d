// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

public record SqlExecuteResponseV2(QueryStatusV2 status) {
    public QueryStatusV2 getStatus() { return status; }
}
