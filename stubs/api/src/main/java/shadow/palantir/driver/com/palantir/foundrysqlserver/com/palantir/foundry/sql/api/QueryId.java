// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

public record QueryId(String value) {
    public static QueryId of(String value) { return new QueryId(value); }
}
