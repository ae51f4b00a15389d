// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.List;

public record Parameters(List<ParameterValue> values) {
    public static Parameters of(List<ParameterValue> values) { return new Parameters(values); }
}
