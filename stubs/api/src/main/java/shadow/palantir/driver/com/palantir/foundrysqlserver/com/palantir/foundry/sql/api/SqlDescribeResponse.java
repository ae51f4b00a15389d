// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.List;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

public record SqlDescribeResponse(List<FoundryFieldSchema> schema) {
    public List<FoundryFieldSchema> getSchema() { return schema; }
}
