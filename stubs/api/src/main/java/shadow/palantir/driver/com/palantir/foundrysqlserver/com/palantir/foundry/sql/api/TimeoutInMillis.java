// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

public record TimeoutInMillis(long value) {
    public static TimeoutInMillis of(long value) { return new TimeoutInMillis(value); }
}
