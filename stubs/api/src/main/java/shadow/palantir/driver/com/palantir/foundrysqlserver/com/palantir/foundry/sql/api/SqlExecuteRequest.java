// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.List;
import java.util.Optional;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;
import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableSqlExecuteRequest.class)
public interface SqlExecuteRequest {
    SqlQuery query();
    SqlDialect dialect();
    Optional<Parameters> parameters();
    List<Branch> fallbackBranchIds();
    SerializationProtocol serializationProtocol();
    Optional<TimeoutInMillis> timeout();

    static ImmutableSqlExecuteRequest.Builder builder() { return ImmutableSqlExecuteRequest.builder(); }
}
