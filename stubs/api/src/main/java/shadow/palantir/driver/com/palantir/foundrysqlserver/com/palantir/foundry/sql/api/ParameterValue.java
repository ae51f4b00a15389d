// Stand-in for the SQL server API: values as text, ISO for dates and timestamps.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.sql.JDBCType;
import java.util.Optional;

public record ParameterValue(JDBCType type, Optional<String> value) {}
