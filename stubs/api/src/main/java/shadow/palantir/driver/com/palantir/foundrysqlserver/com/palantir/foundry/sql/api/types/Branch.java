// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types;

public record Branch(String value) {
    public static Branch of(String value) { return new Branch(value); }
}
