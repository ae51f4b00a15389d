// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.io.InputStream;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface SqlQueryServiceBlocking {
    SqlExecuteResponse execute(AuthHeader authHeader, SqlExecuteRequest request);
    SqlExecuteResponse getStatus(AuthHeader authHeader, QueryId queryId);
    InputStream getResults(AuthHeader authHeader, QueryId queryId);
    SqlDescribeResponse describe(AuthHeader authHeader, SqlDescribeRequest request);
}
