// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.Optional;

public record FailedQueryStatus(String failureReason, Optional<String> errorMessage) {
    public String getFailureReason() { return failureReason; }
    public Optional<String> getErrorMessage() { return errorMessage; }
}
