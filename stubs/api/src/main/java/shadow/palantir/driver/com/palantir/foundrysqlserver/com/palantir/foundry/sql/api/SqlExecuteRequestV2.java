// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.List;
import java.util.Optional;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;
import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = ImmutableSqlExecuteRequestV2.class)
public interface SqlExecuteRequestV2 {
    SqlQuery query();
    SqlDialect dialect();
    Optional<Parameters> parameters();
    List<Branch> fallbackBranchIds();
    SerializationProtocol serializationProtocol();

    static ImmutableSqlExecuteRequestV2.Builder builder() { return ImmutableSqlExecuteRequestV2.builder(); }
}
